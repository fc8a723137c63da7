/*
 * Mutable holder for the settings of one tax report run; every field is read and written through
 * plain accessors with no checks, so reference fields are null and amtprecision is 0 until set.
 */
package kd.fi.gl.util;

import java.util.Set;

/**
 * What a parent organization's tax report is built for: the parent and its child organizations, the book,
 * period and report (type "balancesheet" with the sheet's entry as entity type, or "income"), and how the
 * sheet rows are selected and ordered.
 */
public class TaxReportParam {

    private Long parentOrg;
    /**
     * Stored as given, not copied, so the caller's later changes to the set show through here.
     */
    private Set<Long> childOrgSet;
    private Long orgViewId;
    private Long bookTypeId;
    private Long accTableId;
    private Long periodTypeId;
    private Long periodId;
    /**
     * TaxReportFormHelper.handleTotalRows treats only "income" as the income statement; any other
     * value, such as "balancesheet", takes the balance sheet path.
     */
    private String type;
    /**
     * In handleTotalRows, "equityentryentity" selects columns 3-4 and "assetentryentity" selects
     * the asset item; any other value reads the equity item with columns 1-2.
     */
    private String entityType;
    private String selectField;
    private String orderBys;
    /**
     * A decimal scale like collectBal's amtPrecision, which rounds HALF_UP: with 2, an amount of
     * 1.005 becomes 1.01.
     */
    private int amtprecision;

    public Long getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(Long parentOrg) {
        this.parentOrg = parentOrg;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    public void setChildOrgSet(Set<Long> childOrgSet) {
        this.childOrgSet = childOrgSet;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccTableId() {
        return accTableId;
    }

    public void setAccTableId(Long accTableId) {
        this.accTableId = accTableId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getSelectField() {
        return selectField;
    }

    public void setSelectField(String selectField) {
        this.selectField = selectField;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }
}
