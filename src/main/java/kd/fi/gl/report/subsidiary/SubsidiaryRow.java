/*
 * A mutable data holder for one row of a subsidiary ledger report. It carries identifiers for the
 * book type, voucher and entry, organization, period, account, measure unit and currencies, plus
 * debit, credit, year-to-date and ending amounts. Every BigDecimal amount starts at zero, so a
 * freshly built row can be added to without null checks. The getter and setter pairs only read and
 * write the fields. clone gives a shallow per-field copy that callers can use to derive one row
 * from another.
 */
package kd.fi.gl.report.subsidiary;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.Tuple;

/**
 * Implements Cloneable so that the super.clone() call in clone() is allowed by Object.clone and
 * does not throw.
 */
public class SubsidiaryRow implements Cloneable{
    /**
     * Free-form row type string. No code here reads it or checks its value.
     */
    private String rowtype;
    /**
     * Package-private, unlike the other fields, so classes in the same package can reach the array
     * directly without the accessors. The row holds the array by reference.
     */
    Tuple<String, Object>[] flexTuple;
    private Long bookTypeId;
    private Long voucherId;
    private Long voucherEntryId;
    private String voucherNum;
    private String voucherDesc;
    private Long orgId;
    private String orgName;
    private Long periodId;
    private Integer periodYear;
    private Long accountId;
    private Long accountMasterId;
    private String accountNumber;
    private String accountName;
    /**
     * Boxed Integer with no initializer, so it stays null until setAccountDc is called. The same
     * holds for endDC and all the Long and Date identifiers.
     */
    private Integer accountDc;
    private Date bookedDate;
    private Date bizDate;
    private Long measureUnitId;
    private Long currencyId;
    private Long baseCurrency;
    private Long localRateId;
    /**
     * The zero defaults let code that sums rows call add on any amount field right away. A setter
     * given null replaces the zero, and a later add on that field would then fail.
     */
    private BigDecimal debitQty=BigDecimal.ZERO;
    private BigDecimal debitPrice=BigDecimal.ZERO;
    private BigDecimal debitFor=BigDecimal.ZERO;
    private BigDecimal debitLocal=BigDecimal.ZERO;
    private BigDecimal creditQty=BigDecimal.ZERO;
    private BigDecimal creditPrice=BigDecimal.ZERO;
    private BigDecimal creditFor=BigDecimal.ZERO;
    private BigDecimal creditLocal=BigDecimal.ZERO;
    /**
     * Year-to-date debit and credit amounts kept next to the single-row amounts above. They are
     * separate fields, and no code in this class keeps the two sets in step.
     */
    private BigDecimal yearDebitFor=BigDecimal.ZERO;
    private BigDecimal yearDebitLocal=BigDecimal.ZERO;
    private BigDecimal yearDebitQty=BigDecimal.ZERO;
    private BigDecimal yearCreditFor=BigDecimal.ZERO;
    private BigDecimal yearCreditLocal=BigDecimal.ZERO;
    private BigDecimal yearCreditQty=BigDecimal.ZERO;
    /**
     * Ending amounts and endDC are stored only as given. This class does not derive them from the
     * debit and credit fields.
     */
    private Integer endDC;
    private BigDecimal endQty=BigDecimal.ZERO;
    private BigDecimal endPrice=BigDecimal.ZERO;
    private BigDecimal endFor=BigDecimal.ZERO;
    private BigDecimal endLocal=BigDecimal.ZERO;

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getVoucherEntryId() {
        return voucherEntryId;
    }

    public void setVoucherEntryId(Long voucherEntryId) {
        this.voucherEntryId = voucherEntryId;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    public String getVoucherDesc() {
        return voucherDesc;
    }

    public void setVoucherDesc(String voucherDesc) {
        this.voucherDesc = voucherDesc;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountMasterId() {
		return accountMasterId;
	}

	public void setAccountMasterId(Long accountMasterId) {
		this.accountMasterId = accountMasterId;
	}

	public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(Long measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getLocalRateId() {
        return localRateId;
    }

    public void setLocalRateId(Long localRateId) {
        this.localRateId = localRateId;
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty;
    }

    public BigDecimal getDebitPrice() {
        return debitPrice;
    }

    public void setDebitPrice(BigDecimal debitPrice) {
        this.debitPrice = debitPrice;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty;
    }

    public BigDecimal getCreditPrice() {
        return creditPrice;
    }

    public void setCreditPrice(BigDecimal creditPrice) {
        this.creditPrice = creditPrice;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    public BigDecimal getYearDebitFor() {
        return yearDebitFor;
    }

    public void setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor;
    }

    public BigDecimal getYearDebitLocal() {
        return yearDebitLocal;
    }

    public void setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal;
    }

    public BigDecimal getYearDebitQty() {
        return yearDebitQty;
    }

    public void setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty;
    }

    public BigDecimal getYearCreditFor() {
        return yearCreditFor;
    }

    public void setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor;
    }

    public BigDecimal getYearCreditLocal() {
        return yearCreditLocal;
    }

    public void setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal;
    }

    public BigDecimal getYearCreditQty() {
        return yearCreditQty;
    }

    public void setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty;
    }

    public Integer getEndDC() {
        return endDC;
    }

    public void setEndDC(Integer endDC) {
        this.endDC = endDC;
    }

    public BigDecimal getEndQty() {
        return endQty;
    }

    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
    }

    public BigDecimal getEndPrice() {
        return endPrice;
    }

    public void setEndPrice(BigDecimal endPrice) {
        this.endPrice = endPrice;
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

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public Integer getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(Integer periodYear) {
        this.periodYear = periodYear;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Returns the stored array itself, not a copy. Changing its elements changes this row, and
     * also any clone made from it.
     */
    public Tuple<String, Object>[] getFlexTuple() {
        return flexTuple;
    }

    /**
     * Stores the caller's array reference as given, so later changes the caller makes to that
     * array show up in this row.
     */
    public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
        this.flexTuple = flexTuple;
    }

    public Integer getAccountDc() {
        return accountDc;
    }

    public void setAccountDc(Integer accountDc) {
        this.accountDc = accountDc;
    }

    public Long getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(Long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Returns Object, so callers must cast the result back to SubsidiaryRow.
     */
    @Override
    public Object clone()
    {
        try
        {
            // Object.clone copies each field value. Reference fields such as the flexTuple array
            // and the Date objects end up shared between the original and the copy. Replacing a
            // BigDecimal through a setter affects only the row it is called on.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot be reached while the class implements Cloneable. The checked exception is
            // wrapped only so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
