/*
 * Works out the current period's amortization amount for a scheme whose per-period amounts are
 * listed by hand in its custom policy rows. It uses the schemeDyn and amortInfo state held by the
 * superclass.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;

public class CustomStyleInfoGetter extends AbstractAmortInfoGetter {

    @Override
    public AmountInfo calAmountForNow() {
        // Takes the first policy row for the current period. If there is none, the original amount
        // is zero.
        Optional<DynamicObject> row = schemeDyn.getDynamicObjectCollection("custompolicies").stream()
                .filter(v -> v.getLong("cperiod_id") == amortInfo.getCurPeriodId())
                .findFirst();
        BigDecimal oriAmount;
        if (row.isPresent()) {
            oriAmount = row.get().getBigDecimal("camount");
        } else {
            oriAmount = BigDecimal.ZERO;
        }
        // In the last period the local amount is the scheme total minus the amount already
        // amortized, so the rounding residue is taken up here, and the rate stays at the builder
        // default of one.
        if (amortInfo.isLastPeriod()) {
            BigDecimal locAmount = schemeDyn.getBigDecimal("totalamount").subtract(schemeDyn.getBigDecimal("amortamount"));
            return new AmountInfo.Builder().oriAmount(oriAmount).locAmount(locAmount).build();
        }
        // Needs at least one target account row. For example, camount 100 with rate 6.5 gives
        // locAmount 650.0, with no rounding applied.
        BigDecimal rate = schemeDyn.getDynamicObjectCollection("targetaccounts").get(0).getBigDecimal("rate");
        return new AmountInfo.Builder().oriAmount(oriAmount).rate(rate).locAmount(oriAmount.multiply(rate)).build();
    }
}
