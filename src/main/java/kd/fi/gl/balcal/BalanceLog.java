/*
 * Accumulates one key's debit and credit movement in original currency, local currency and
 * quantity. add merges a second log into this one field by field.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * An account-balance movement: debit and credit in original currency, local currency and quantity.
 */
public class BalanceLog extends Log {
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;

    /**
     * The count is summed first by Log.add. other is cast to BalanceLog, so passing any other Log
     * subtype throws ClassCastException. Example: debitLocal 100 plus 50 gives 150.
     */
    @Override
    public void add(Log other) {
        super.add(other);
        BalanceLog o = (BalanceLog) other;
        debitFor = debitFor.add(o.debitFor);
        creditFor = creditFor.add(o.creditFor);
        debitLocal = debitLocal.add(o.debitLocal);
        creditLocal = creditLocal.add(o.creditLocal);
        debitQty = debitQty.add(o.debitQty);
        creditQty = creditQty.add(o.creditQty);
    }

    /**
     * nz keeps the fields non-null: they start at ZERO and every setter turns null into ZERO, so
     * add never meets a null amount.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = nz(debitFor);
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = nz(creditFor);
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = nz(debitLocal);
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = nz(creditLocal);
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = nz(debitQty);
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = nz(creditQty);
    }
}
