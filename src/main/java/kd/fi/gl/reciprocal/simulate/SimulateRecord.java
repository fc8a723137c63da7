package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;

/**
 * The amounts of one current-account record written off after a scheme's booked date, to be added back.
 */
public class SimulateRecord {

    /**
     * Both totals start at zero and null additions are ignored, so the getters never return null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountFor = BigDecimal.ZERO;

    public void addAmount(BigDecimal value) {
        if (value != null) {
            amount = amount.add(value);
        }
    }

    public void addAmountFor(BigDecimal value) {
        if (value != null) {
            amountFor = amountFor.add(value);
        }
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }
}
