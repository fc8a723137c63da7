/*
 * Mutable parameter object for balance carry-over. The org, book type, account table, period and
 * local currency are long IDs that read back as 0 until set, and the four boolean flags default to
 * false. Callers build it with the no-argument constructor and fill it through the setters. The
 * class validates nothing and derives nothing, so an unset ID simply reads back as 0.
 */
package kd.fi.gl.balancecarryover;

/**
 * 余额数据结转参数
 */
public class BalanceCarryOverParam {
    // 核算组织ID
    private long org;
    // 核算账簿ID
    private long bookType;
    // 科目表ID
    private long accountTable;
    // 期间ID
    private long period;
    // 本位币
    private long currencyLocal;

    /**
     * These three flags are plain switches read back through their is-getters, and they stay false
     * unless a caller sets them.
     */
    private boolean hasTreeBaseAddLeafType = false;
    private boolean hasDeleteAssType = false;
    private boolean hasAddMustInputAssType = false;
    // 是否金额按实际借贷方向展示
    private boolean showByActDC = false;

    /**
     * Leaves every field at its default, so a value is only meaningful after its setter has run.
     */
    public BalanceCarryOverParam() {
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getCurrencyLocal() {
        return currencyLocal;
    }

    public void setCurrencyLocal(long currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public boolean isHasTreeBaseAddLeafType() {
        return hasTreeBaseAddLeafType;
    }

    public void setHasTreeBaseAddLeafType(boolean hasTreeBaseAddLeafType) {
        this.hasTreeBaseAddLeafType = hasTreeBaseAddLeafType;
    }

    public boolean isHasDeleteAssType() {
        return hasDeleteAssType;
    }

    public void setHasDeleteAssType(boolean hasDeleteAssType) {
        this.hasDeleteAssType = hasDeleteAssType;
    }

    public boolean isHasAddMustInputAssType() {
        return hasAddMustInputAssType;
    }

    public void setHasAddMustInputAssType(boolean hasAddMustInputAssType) {
        this.hasAddMustInputAssType = hasAddMustInputAssType;
    }

    public boolean isShowByActDC() {
        return showByActDC;
    }

    public void setShowByActDC(boolean showByActDC) {
        this.showByActDC = showByActDC;
    }
}
