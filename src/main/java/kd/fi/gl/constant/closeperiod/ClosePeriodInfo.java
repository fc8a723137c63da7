/*
 * Mutable holder for one close-period page configuration: the awaited and current period ids, the
 * close item, the page's code, subsystem, form id and field names, the book type and the
 * organizations to settle. Values are filled and read through plain accessors, and every String
 * setter trims its input, so stored page keys never carry surrounding whitespace.
 */
package kd.fi.gl.constant.closeperiod;

import java.util.List;

/**
 * 结账配置的页面配置信息
 *
 */
public class ClosePeriodInfo {
	/** 期间与核算期项 **/
	// 需结账的期间的id
	private Object awaitPeriodId;
	// 当前的期间id
	private Object curPeriodId;
	// 当前核算期项
	private Object closeitemPK;

	/** 当前页面的信息 */
	// 配置的页面的编码
	private String pageId;
	// 当前页面所属子系统标识
	private String bizapp;
	// 当前页面的表单标识
	private String formId;
	// 当前页面组织的字段名
	private String orgFieldName;
	// 当前页面账簿类型的字段名
	private String typeFieldName;

	// 账簿类型
	private Object booktype;
	// 当前要结算的组织
	private List<Long> orgs;

	public Object getAwaitPeriodId() {
		return awaitPeriodId;
	}

	/**
	 * Period, close item and book type ids are stored as given, with no trim and no null check,
	 * unlike the String setters.
	 */
	public void setAwaitPeriodId(Object awaitPeriodId) {
		this.awaitPeriodId = awaitPeriodId;
	}

	public Object getCurPeriodId() {
		return curPeriodId;
	}

	public void setCurPeriodId(Object curPeriodId) {
		this.curPeriodId = curPeriodId;
	}

	public Object getCloseitemPK() {
		return closeitemPK;
	}

	public void setCloseitemPK(Object closeitemPK) {
		this.closeitemPK = closeitemPK;
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * trim() runs on the argument, so a null pageId throws NullPointerException; the same holds
	 * for the bizapp, formId, typeFieldName and orgFieldName setters.
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId.trim();
	}

	public String getBizapp() {
		return bizapp;
	}

	public void setBizapp(String bizapp) {
		this.bizapp = bizapp.trim();
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId.trim();
	}

	public String getTypeFieldName() {
		return typeFieldName;
	}

	public void setTypeFieldName(String typeFieldName) {
		this.typeFieldName = typeFieldName.trim();
	}

	public String getOrgFieldName() {
		return orgFieldName;
	}

	public void setOrgFieldName(String orgFieldName) {
		this.orgFieldName = orgFieldName.trim();
	}

	public Object getBooktype() {
		return booktype;
	}

	public void setBooktype(Object booktype) {
		this.booktype = booktype;
	}

	public List<Long> getOrgs() {
		return orgs;
	}

	/**
	 * Keeps the caller's list reference, not a copy, so later changes to that list are seen
	 * through getOrgs.
	 */
	public void setOrgs(List<Long> orgs) {
		this.orgs = orgs;
	}

}
