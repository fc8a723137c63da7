/*
 * Mutable bean carrying flags and BigDecimal amounts, with one getter and one setter per field; it
 * computes nothing itself.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

public class VoucherSaveValidatorParam {

	/**
	 * All six flags start false.
	 */
	private boolean isHashCash = false;
	private boolean isHasPL = false;
	private boolean isNotC_NotPL = false;
	private boolean isHashMainCf=false;
	private boolean isNeedDesign=false;
	private boolean plMainCf=false;
	
	/**
	 * Starts as three zero slots, and total as two; the getters return these arrays themselves, so
	 * a caller writing into them changes this object without calling a setter.
	 */
	private BigDecimal[] cashAmt= { BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO };
	private BigDecimal cashtotalamt=BigDecimal.ZERO;
	private BigDecimal cashtotalused=BigDecimal.ZERO;
	private BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO };
	/**
	 * Stays null until setVdesc is called.
	 */
	private String vdesc=null;

	public BigDecimal[] getTotal() {
		return total;
	}
	/**
	 * Keeps the passed array rather than a copy, so later writes by the caller show up here.
	 */
	public void setTotal(BigDecimal[] total) {
		this.total = total;
	}
	public String getVdesc() {
		return vdesc;
	}
	public void setVdesc(String vdesc) {
		this.vdesc = vdesc;
	}
	public boolean isHashCash() {
		return isHashCash;
	}
	public void setHashCash(boolean isHashCash) {
		this.isHashCash = isHashCash;
	}
	public boolean isHasPL() {
		return isHasPL;
	}
	public void setHasPL(boolean isHasPL) {
		this.isHasPL = isHasPL;
	}
	public boolean isNotC_NotPL() {
		return isNotC_NotPL;
	}
	public void setNotC_NotPL(boolean isNotC_NotPL) {
		this.isNotC_NotPL = isNotC_NotPL;
	}
	public boolean isHashMainCf() {
		return isHashMainCf;
	}
	public void setHashMainCf(boolean isHashMainCf) {
		this.isHashMainCf = isHashMainCf;
	}
	public boolean isNeedDesign() {
		return isNeedDesign;
	}
	public void setNeedDesign(boolean isNeedDesign) {
		this.isNeedDesign = isNeedDesign;
	}
	public BigDecimal[] getCashAmt() {
		return cashAmt;
	}
	/**
	 * Same as setTotal: the array passed in is stored as it is, and its length is not checked
	 * against the three default slots.
	 */
	public void setCashAmt(BigDecimal[] cashAmt) {
		this.cashAmt = cashAmt;
	}
	public BigDecimal getCashtotalamt() {
		return cashtotalamt;
	}
	public void setCashtotalamt(BigDecimal cashtotalamt) {
		this.cashtotalamt = cashtotalamt;
	}
	public BigDecimal getCashtotalused() {
		return cashtotalused;
	}
	public void setCashtotalused(BigDecimal cashtotalused) {
		this.cashtotalused = cashtotalused;
	}
	public boolean isPlMainCf() {
		return plMainCf;
	}
	public void setPlMainCf(boolean plMainCf) {
		this.plMainCf = plMainCf;
	}
	
}
