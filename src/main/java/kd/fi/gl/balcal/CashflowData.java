/*
 * Holds one cash-flow row, adding to Data a period amount and a year-to-date amount, both starting
 * at zero.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * A t_gl_cashflow row: the period amount and the year-to-date amount.
 */
public class CashflowData extends Data {
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal yearAmount = BigDecimal.ZERO;

    public CashflowData(long id) {
        super(id);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Setters store the value as given; a null is not turned into zero here, unlike
     * CashflowLog.setAmount.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getYearAmount() {
        return yearAmount;
    }

    public void setYearAmount(BigDecimal yearAmount) {
        this.yearAmount = yearAmount;
    }
}
