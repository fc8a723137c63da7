/*
 * Turns a balance dataset row into a SubsidiaryRow. It fills org, account, period and currency
 * fields, plus either end balances or year debit and credit totals, depending on the row type. Its
 * lookups come from the shared context: periods, org local currencies, org names, flex field names
 * and the filter.
 */
package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;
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

public class PeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
            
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
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setPeriodId(row.getLong("period"));
        // The row's period must be in the period map, since the year is read from the entry found
        // there.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());
        // With quantities hidden, the measure unit is 0 instead of the row's unit.
        if (!filterInfo.getBoolean("showqty")) {
            subsidiaryRow.setMeasureUnitId(0L);
        } else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
        }
        // For currency, "basecurrency" takes the org's local currency and "allcurrency" takes the
        // row's currencycolumn. Any other filter value is parsed as the currency id, so "7" gives
        // 7 and a non-numeric value throws NumberFormatException.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }
        // The base currency is the org's local currency, whatever the currency filter says.
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));
        // Row type "1" carries end balances; any other type carries year debit and credit totals.
        if (Objects.equals(subsidiaryRow.getRowtype(), "1")) {

            subsidiaryRow.setEndFor(row.getBigDecimal("endfor"));
            subsidiaryRow.setEndLocal(row.getBigDecimal("endlocal"));
            subsidiaryRow.setEndQty(row.getBigDecimal("endqty"));
        }else{
            subsidiaryRow.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
            subsidiaryRow.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
            subsidiaryRow.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
            subsidiaryRow.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
            subsidiaryRow.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
            subsidiaryRow.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
        }

        // End direction is the sign of the local end balance: -1, 0 or 1.
        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));
        List<String> flexFields = (List<String>) context.query(ContextKey.FLEX_FIELD_NAMES);
        Tuple<String, Object>[] flexTuple = new Tuple[flexFields.size()];

        // Each flex field name is paired with the row's long value in the column of the same name,
        // in the order of the context list.
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.getLong(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);
        return subsidiaryRow;

    }
}
