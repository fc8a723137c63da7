/*
 * Plain mutable record of the totals, flags and description gathered from a voucher's entries; it
 * does no arithmetic itself, so whatever fills it decides each value, and amounts start as
 * BigDecimal.ZERO so they can be added to without a null check.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * What a voucher's entries add up to for its cash-flow status: which kinds of account occur, what is
 * designated, and the totals. Amounts start at zero, flags at false.
 */
public class VoucherEntriesSummary {

	/**
	 * Setters store what they are given, null included, so a total set to null no longer supports
	 * adding to it without a check.
	 */
	private BigDecimal debitTotal = BigDecimal.ZERO;
	private BigDecimal creditTotal = BigDecimal.ZERO;
	private BigDecimal cashAccountDebitTotal = BigDecimal.ZERO;
	/**
	 * Kept apart from the flags mainCfDesignated and suppCfDesignated, and nothing here keeps an
	 * amount and its flag in step.
	 */
	private BigDecimal desiginatedMainAmt = BigDecimal.ZERO;
	private BigDecimal desiginatedSuppAmt = BigDecimal.ZERO;
	private BigDecimal amtOnActivities = BigDecimal.ZERO;
	private BigDecimal netProfit = BigDecimal.ZERO;
	/**
	 * Setting a flag overwrites it, so setting false after true clears it; nothing here combines
	 * values from several entries.
	 */
	private boolean existsCashAccount;
	private boolean existsPlAccount;
	private boolean existsNotCachNotPlAccount;
	private boolean mainCfDesignated;
	private boolean mainCfDesignatedOnPlAcct;
	private boolean needDesign;
	private boolean suppCfDesignated;
	/**
	 * The one field with no starting value, so it is null until set.
	 */
	private String vchDesc;

	/**
	 * BigDecimal is immutable, so a total changes only through its setter, e.g.
	 * setDebitTotal(getDebitTotal().add(amount)); compare a total with zero using compareTo, since
	 * equals also checks scale and 0 differs from 0.00.
	 */
	public BigDecimal getDebitTotal() {
		return debitTotal;
	}
	public void setDebitTotal(BigDecimal debitTotal) {
		this.debitTotal = debitTotal;
	}
	public BigDecimal getCreditTotal() {
		return creditTotal;
	}
	public void setCreditTotal(BigDecimal creditTotal) {
		this.creditTotal = creditTotal;
	}
	public BigDecimal getCashAccountDebitTotal() {
		return cashAccountDebitTotal;
	}
	public void setCashAccountDebitTotal(BigDecimal cashAccountDebitTotal) {
		this.cashAccountDebitTotal = cashAccountDebitTotal;
	}
	public BigDecimal getDesiginatedMainAmt() {
		return desiginatedMainAmt;
	}
	public void setDesiginatedMainAmt(BigDecimal desiginatedMainAmt) {
		this.desiginatedMainAmt = desiginatedMainAmt;
	}
	public BigDecimal getDesiginatedSuppAmt() {
		return desiginatedSuppAmt;
	}
	public void setDesiginatedSuppAmt(BigDecimal desiginatedSuppAmt) {
		this.desiginatedSuppAmt = desiginatedSuppAmt;
	}
	public BigDecimal getAmtOnActivities() {
		return amtOnActivities;
	}
	public void setAmtOnActivities(BigDecimal amtOnActivities) {
		this.amtOnActivities = amtOnActivities;
	}
	public BigDecimal getNetProfit() {
		return netProfit;
	}
	public void setNetProfit(BigDecimal netProfit) {
		this.netProfit = netProfit;
	}
	public boolean isExistsCashAccount() {
		return existsCashAccount;
	}
	public void setExistsCashAccount(boolean existsCashAccount) {
		this.existsCashAccount = existsCashAccount;
	}
	public boolean isExistsPlAccount() {
		return existsPlAccount;
	}
	public void setExistsPlAccount(boolean existsPlAccount) {
		this.existsPlAccount = existsPlAccount;
	}
	public boolean isExistsNotCachNotPlAccount() {
		return existsNotCachNotPlAccount;
	}
	public void setExistsNotCachNotPlAccount(boolean existsNotCachNotPlAccount) {
		this.existsNotCachNotPlAccount = existsNotCachNotPlAccount;
	}
	public boolean isMainCfDesignated() {
		return mainCfDesignated;
	}
	public void setMainCfDesignated(boolean mainCfDesignated) {
		this.mainCfDesignated = mainCfDesignated;
	}
	public boolean isMainCfDesignatedOnPlAcct() {
		return mainCfDesignatedOnPlAcct;
	}
	public void setMainCfDesignatedOnPlAcct(boolean mainCfDesignatedOnPlAcct) {
		this.mainCfDesignatedOnPlAcct = mainCfDesignatedOnPlAcct;
	}
	public boolean isNeedDesign() {
		return needDesign;
	}
	public void setNeedDesign(boolean needDesign) {
		this.needDesign = needDesign;
	}
	public boolean isSuppCfDesignated() {
		return suppCfDesignated;
	}
	public void setSuppCfDesignated(boolean suppCfDesignated) {
		this.suppCfDesignated = suppCfDesignated;
	}
	public String getVchDesc() {
		return vchDesc;
	}
	public void setVchDesc(String vchDesc) {
		this.vchDesc = vchDesc;
	}
}
