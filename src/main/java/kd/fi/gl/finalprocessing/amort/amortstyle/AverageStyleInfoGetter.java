/*
 * Splits a scheme's total evenly over its planned periods, at the target currency's precision for
 * original amounts.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * The average style: the total divided by the plan's periods; the last period takes the total less what went
 * before.
 */
public class AverageStyleInfoGetter extends AbstractAmortInfoGetter {

    @Override
    public AmountInfo calAmountForNow() {
        AmountInfo total = calAmountForTotal();
        BigDecimal periods = new BigDecimal(schemeDyn.getInt("planperiod"));
        // The precision of the first target row's currency is used for the whole original amount.
        int oriScale = schemeDyn.getDynamicObjectCollection("targetaccounts").get(0).getDynamicObject("targetcurrency").getInt("amtprecision");
        BigDecimal ori = total.getOriAmount().divide(periods, oriScale, RoundingMode.HALF_UP);
        // In the last period the remainders are taken, so rounding leftovers land there. E.g.
        // original 100 over 3 periods at scale 2 gives 33.33 each, then 100 − 66.66 = 33.34.
        if (amortInfo.isLastPeriod()) {
            ori = total.getOriAmount().subtract(ori.multiply(periods.subtract(BigDecimal.ONE)));
            // The local amount is the total local less the scheme's amortamount, not the average
            // share.
            return new AmountInfo.Builder().oriAmount(ori)
                    .locAmount(total.getLocAmount().subtract(schemeDyn.getBigDecimal("amortamount"))).build();
        }
        BigDecimal loc = total.getLocAmount().divide(periods, VoucherAmortSchemeUtils.getLocScale(schemeDyn), RoundingMode.HALF_UP);
        return new AmountInfo.Builder().oriAmount(ori).locAmount(loc).build();
    }
}
