/*
 * Turns one destination row of an amortization into voucher entries. It makes one entry for each
 * (account, assist group) cell that amortInfo has collected for that row. build must run first,
 * because it fills the amortInfo and destRow fields that generateEntry, the conversion and
 * getRateCalculator all read.
 */
package kd.fi.gl.finalprocessing.amort.dest;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.voucher.carryover.genentry.IEntryGenerator;

public class DestEntryGenerator implements IEntryGenerator {
    protected AmortGenVchInfo amortInfo;
    protected DynamicObject destRow;

    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        String rowId = destRow.getString("destrowid");
        // 科目|核算维度|外币原币|本位币原币
        amortInfo.getDestDetailInfoTable().get(rowId).cellSet().forEach(cell -> {
            VoucherEntryInfo voucherEntry = voucherInfo.createNewEntry();
            voucherEntry.setDesc(amortInfo.getVoucherAbstract());
            voucherEntry.loadAmountInfo(transDetailRow2AmountInfo(cell));
        });
    }

    /**
     * The row key is the account, the column key is the assist group, and the tuple holds the
     * original amount in item1 and the local amount in item2. The rate is derived from those two
     * amounts instead of being stored.
     */
    private AmountInfo transDetailRow2AmountInfo(Table.Cell<Long, Long, Tuple<BigDecimal, BigDecimal>> cell) {
        Long accountId = cell.getRowKey();
        Long assgrpId = cell.getColumnKey();
        Tuple<BigDecimal, BigDecimal> amount = cell.getValue();
        return new AmountInfo.Builder()
                .assgrpId(assgrpId)
                .accountId(accountId)
                .currencyId(destRow.getLong(GLField.id_("destcurrency")))
                .oriAmount(amount.item1)
                .locAmount(amount.item2)
                .rate(getRateCalculator().calRate(amount.item1, amount.item2, 4))
                .dc(amortInfo.getDestDc())
                .build();
    }

    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        this.amortInfo = (AmortGenVchInfo) paramMap.get("amortInfo");
        this.destRow = (DynamicObject) paramMap.get("destRow");
        return this;
    }

    public BigDecimal getCoefficient() {
        return BigDecimal.ONE;
    }

    @Override
    public IRateCalculator getRateCalculator() {
        // The rate type is looked up from the destination currency to the base currency at the end
        // date of the current period.
        return RateServiceHelper.getRateType(destRow.getLong(GLField.id_("destcurrency")),
                amortInfo.getBaseCurrencyId(),
                amortInfo.getCurPeriodEndDate()).getRateCalculator();
    }
}
