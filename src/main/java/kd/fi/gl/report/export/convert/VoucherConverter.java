/*
 * Turns one voucher entry dataset row into a SubsidiaryRow for the subsidiary ledger export,
 * reading org names, periods, voucher types, org local currencies, flex field names and the filter
 * from the shared context. It copies org, account, dates, description, voucher number, currency
 * and debit and credit amounts. It puts the quantity on the debit or credit side by the entry's
 * direction, and derives unit prices when quantities are shown.
 */
package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;

/**
 * 将凭证分录数据行转换为明细账行
 */
public class VoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow>{

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {

        Map<Long, String> vouchertypeMap = (Map<Long, String>) context.query(ContextKey.VOUCHERTYPE_MAP);
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) context.query(ContextKey.PERIOD_MAP);
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) context.query(ContextKey.ORG_CURLOCAL_MAP);
        FilterInfo filterInfo = (FilterInfo) context.query(ContextKey.FILTER_INFO);

        Map<Long, String> orgnameMap = (Map<Long, String>) context.query(ContextKey.ORGNAME_MAP);
        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
        subsidiaryRow.setRowtype(row.getString("rowtype"));

        subsidiaryRow.setOrgId(row.getLong("orgid"));
        subsidiaryRow.setOrgName(orgnameMap.get(row.getLong("orgid")));
        subsidiaryRow.setAccountId(row.getLong("accountid"));
        subsidiaryRow.setAccountMasterId(row.getLong("accountmasterid"));
        subsidiaryRow.setAccountName(row.getString("accountname"));
        subsidiaryRow.setAccountNumber(row.getString("accountnumber"));
        subsidiaryRow.setAccountDc(row.getInteger("accountdc"));
        subsidiaryRow.setBizDate(row.getDate("bizdate"));
        subsidiaryRow.setBookedDate(row.getDate("datefield"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setVoucherEntryId(row.getLong("voucherid"));
        subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));
        // The voucher number is the voucher type name from the context map, a space and the bill
        // number, so type name "Pay" and bill "001" give "Pay 001"; without a voucher type it
        // stays empty.
        String voucherNumber = "";
        if(Objects.nonNull(row.getLong("vouchertype"))) {
            voucherNumber = vouchertypeMap.get(row.getLong("vouchertype")) + " " + row.getString("billno");
        }
        subsidiaryRow.setVoucherNum(voucherNumber);
        subsidiaryRow.setPeriodId(row.getLong("period"));
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());

        subsidiaryRow.setLocalRateId(row.getLong("localrate"));
        // The currency is chosen as in the period-begin converter: the org's local currency, the
        // row's currency column for "allcurrency", or else the filter value parsed as an id.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));

        subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));
        subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));
        subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));
        subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));

        // Direction 1 puts the quantity on the debit side and -1 puts it on the credit side; any
        // other value sets neither.
        if (row.getInteger("voucherdc") == 1) {
            subsidiaryRow.setDebitQty(row.getBigDecimal("quantity"));
        } else if (row.getInteger("voucherdc") == -1) {
            subsidiaryRow.setCreditQty(row.getBigDecimal("quantity"));
        }
        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));
        if (!filterInfo.getBoolean("showqty")) {
            subsidiaryRow.setMeasureUnitId(0L);
        }
        else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
            // A zero quantity skips the price, so the divide cannot throw ArithmeticException.
            // Otherwise the price is the foreign amount over the absolute quantity at 10 decimals,
            // rounded half up, so 100 over -3 gives 33.3333333333.
            if (subsidiaryRow.getDebitQty().compareTo(BigDecimal.ZERO)!= 0) {
                subsidiaryRow.setDebitPrice(subsidiaryRow.getDebitFor().divide(subsidiaryRow.getDebitQty().abs(), 10, RoundingMode.HALF_UP));
            }
            // The credit price follows the same rule on the credit side.
            if (subsidiaryRow.getCreditQty().compareTo(BigDecimal.ZERO) != 0) {
                subsidiaryRow.setCreditPrice(subsidiaryRow.getCreditFor().divide(subsidiaryRow.getCreditQty().abs(), 10, RoundingMode.HALF_UP));
            }
        }

        List<String> flexFields = (List<String>) context.query(ContextKey.FLEX_FIELD_NAMES);
        Tuple<String, Object>[] flexTuple = new Tuple[flexFields.size()];

        // Flex fields become name/value tuples, each value read as a long from the column named
        // after the field.
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.getLong(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);

        return subsidiaryRow;

    }

}
