/*
 * Builds voucher entries for one target row of an amortization. Each detail row linked to the
 * target becomes one entry, and its amounts are read from amortInfo's target detail table. build
 * must run first to set amortInfo and targetRow. Subclasses can override getCoefficient to scale
 * every amount this class emits.
 */
package kd.fi.gl.finalprocessing.amort.plantype;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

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

public abstract class AbstractTargetEntryGenerator implements IEntryGenerator {
    protected AmortGenVchInfo amortInfo;
    protected DynamicObject targetRow;

    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        // The casts assume the map holds "amortInfo" and "targetRow" values of these types.
        amortInfo = (AmortGenVchInfo) paramMap.get("amortInfo");
        targetRow = (DynamicObject) paramMap.get("targetRow");
        return this;
    }

    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        String rowId = targetRow.getString("targetrowid");
        // Only detail rows whose detailrowid equals this target's row id are used. A new rate
        // calculator is looked up for each such row.
        amortInfo.getDetailEntry().stream()
                .filter(detailRow -> detailRow.getString("detailrowid").equals(rowId))
                .map(detailRow -> transDetailRow2AmountInfo(detailRow, getRateCalculator()))
                .forEach(detailAmountInfo -> {
                    // 添加详细的信息
                    VoucherEntryInfo voucherEntry = voucherInfo.createNewEntry();
                    // 并且填写摘要
                    voucherEntry.setDesc(amortInfo.getVoucherAbstract());
                    voucherEntry.loadAmountInfo(detailAmountInfo);
                });
    }

    /**
     * Looks up the (original, local) amounts by the detail row's account and assist group and
     * multiplies both by the coefficient. The rate is then computed from the scaled amounts. For
     * example, a coefficient of 0.5 on (200, 1300) gives 100.0 and 650.0. If the table has no cell
     * for that pair, requireNonNull throws NullPointerException.
     */
    protected AmountInfo transDetailRow2AmountInfo(DynamicObject detailRow, IRateCalculator rateCalculator) {
        BigDecimal coefficient = getCoefficient();
        Tuple<BigDecimal, BigDecimal> amountTuple = amortInfo.getTargetDetailInfoTable()
                .get(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"));
        BigDecimal toAmortOriForNow = Objects.requireNonNull(amountTuple).item1.multiply(coefficient);
        BigDecimal toAmortLocForNow = Objects.requireNonNull(amountTuple).item2.multiply(coefficient);
        return new AmountInfo.Builder()
                .assgrpId(detailRow.getLong("detailassgrp"))
                .accountId(detailRow.getLong("detailaccount"))
                .currencyId(targetRow.getLong(GLField.id_("targetcurrency")))
                .oriAmount(toAmortOriForNow)
                .locAmount(toAmortLocForNow)
                .rate(rateCalculator.calRate(toAmortOriForNow, toAmortLocForNow, 4))
                .dc(amortInfo.getTargetDc())
                .build();
    }

    /**
     * The default of one passes the table amounts through unchanged. Overriding this is the hook
     * for scaling every amount.
     */
    public BigDecimal getCoefficient() {
        return BigDecimal.ONE;
    }

    @Override
    public IRateCalculator getRateCalculator() {
        // The rate type runs from the target currency to the base currency at the end date of the
        // current period.
        return RateServiceHelper.getRateType(targetRow.getLong(GLField.id_("targetcurrency")),
                amortInfo.getBaseCurrencyId(),
                amortInfo.getCurPeriodEndDate()).getRateCalculator();
    }
}
