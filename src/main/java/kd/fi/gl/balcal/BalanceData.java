/*
 * Holds one balance row in memory, adding to Data the org, book type, account table and account
 * ids and eighteen amounts. Every amount starts at BigDecimal.ZERO, so a row built from its id
 * alone can take part in arithmetic at once. The class holds values only: it computes nothing and
 * keeps no rule between fields. Callers must set period, year and end amounts together.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * A t_gl_balance row: begin, period debit/credit, year-to-date debit/credit and end amounts, each in
 * original currency, local currency and quantity.
 */
public class BalanceData extends Data {
    /**
     * The four ids default to 0 until set; only the id handed to the constructor is fixed.
     */
    private long orgId;
    private long btId;
    /**
     * orgId, btId and accountTableId are the same three values that
     * BalanceTransferUtils.getBalTranferKey joins, e.g. 1-2-3.
     */
    private long accountTableId;
    private long acctId;
    /**
     * Starting at zero, not null, lets a fresh row take an addition such as debitLocal.add(x)
     * without a null check.
     */
    private BigDecimal beginFor = BigDecimal.ZERO;
    private BigDecimal beginLocal = BigDecimal.ZERO;
    private BigDecimal beginQty = BigDecimal.ZERO;
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;
    /**
     * Year-to-date fields are stored beside the period fields; nothing here keeps them in step, so
     * a caller that changes debitLocal must change yearDebitLocal itself.
     */
    private BigDecimal yearDebitFor = BigDecimal.ZERO;
    private BigDecimal yearCreditFor = BigDecimal.ZERO;
    private BigDecimal yearDebitLocal = BigDecimal.ZERO;
    private BigDecimal yearCreditLocal = BigDecimal.ZERO;
    private BigDecimal yearDebitQty = BigDecimal.ZERO;
    private BigDecimal yearCreditQty = BigDecimal.ZERO;
    /**
     * End amounts are stored, not computed from begin and movements, so they must be set
     * explicitly or they stay zero.
     */
    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;

    /**
     * The id goes to Data and cannot change; periodId, endPeriodId and count come from Data's
     * setters.
     */
    public BalanceData(long id) {
        super(id);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    /**
     * BigDecimal is immutable, so returning the stored value exposes no state a caller could
     * alter.
     */
    public BigDecimal getBeginFor() {
        return beginFor;
    }

    /**
     * Unlike BalanceLog, these setters keep a null as given, so a later add on that field throws
     * NullPointerException.
     */
    public void setBeginFor(BigDecimal beginFor) {
        this.beginFor = beginFor;
    }

    public BigDecimal getBeginLocal() {
        return beginLocal;
    }

    public void setBeginLocal(BigDecimal beginLocal) {
        this.beginLocal = beginLocal;
    }

    public BigDecimal getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(BigDecimal beginQty) {
        this.beginQty = beginQty;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty;
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty;
    }

    public BigDecimal getYearDebitFor() {
        return yearDebitFor;
    }

    public void setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor;
    }

    public BigDecimal getYearCreditFor() {
        return yearCreditFor;
    }

    public void setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor;
    }

    public BigDecimal getYearDebitLocal() {
        return yearDebitLocal;
    }

    public void setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal;
    }

    public BigDecimal getYearCreditLocal() {
        return yearCreditLocal;
    }

    public void setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal;
    }

    public BigDecimal getYearDebitQty() {
        return yearDebitQty;
    }

    public void setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty;
    }

    public BigDecimal getYearCreditQty() {
        return yearCreditQty;
    }

    public void setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty;
    }

    public BigDecimal getEndFor() {
        return endFor;
    }

    public void setEndFor(BigDecimal endFor) {
        this.endFor = endFor;
    }

    public BigDecimal getEndLocal() {
        return endLocal;
    }

    public void setEndLocal(BigDecimal endLocal) {
        this.endLocal = endLocal;
    }

    public BigDecimal getEndQty() {
        return endQty;
    }

    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
    }
}
