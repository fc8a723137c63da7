package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.QFBuilder;

/**
 * The rules every style shares: the plan runs over planperiod periods from startperiod on, and its total is the
 * target rows' original amounts and the scheme's local total amount.
 */
public abstract class AbstractAmortInfoGetter implements IAmortInfoGetter {

    protected DynamicObject schemeDyn;

    protected AmortGenVchInfo amortInfo;

    public IAmortInfoGetter build(DynamicObject schemeDyn, AmortGenVchInfo amortInfo) {
        this.schemeDyn = schemeDyn;
        this.amortInfo = amortInfo;
        return this;
    }

    /** The current period is the plan's last (or later): counted from the start period, adjustment periods left out. */
    @Override
    public boolean isLastPeriod() {
        QFBuilder filter = new QFBuilder("periodtype", "=", amortInfo.getAccountBookInfo().getPeriodTypeId())
                .add("id", ">=", schemeDyn.getLong("startperiod_id")).add("id", "<=", amortInfo.getCurPeriodId())
                .add("isadjustperiod", "=", false);
        return QueryServiceHelper.queryPrimaryKeys("bd_period", filter.toArray(), null, -1).size() >= schemeDyn.getInt("planperiod");
    }

    @Override
    public AmountInfo calAmountForTotal() {
        BigDecimal ori = schemeDyn.getDynamicObjectCollection("targetaccounts").stream()
                .map(row -> row.getBigDecimal("planamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return new AmountInfo.Builder().oriAmount(ori).locAmount(schemeDyn.getBigDecimal("totalamount")).build();
    }
}
