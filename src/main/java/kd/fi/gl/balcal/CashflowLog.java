package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * A cash-flow movement: one amount and the number of entries behind it.
 */
public class CashflowLog extends Log {
    private BigDecimal amount = BigDecimal.ZERO;

    @Override
    public void add(Log other) {
        super.add(other);
        amount = amount.add(((CashflowLog) other).amount);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    /** Turns the log into its reversal: amount and count change sign. */
    public void negate() {
        // A log added to its own negation nets to zero, which isZero then detects.
        amount = amount.negate();
        setCount(-getCount());
    }

    /** True when amount and count both net to zero. */
    public boolean isZero() {
        // Uses signum rather than equals, so 0 and 0.00 both count as zero.
        return amount.signum() == 0 && getCount() == 0;
    }
}
