/*
 * Holds an org, book type and period for voucher number gap sorting, along with a checked flag
 * that starts false and changes only through setChecked.
 */
package kd.fi.gl.closeperiod.breakpoint;

/**
 * 凭证断号整理的组织、账簿类型与期间
 */
public class OrgBooktypePeriod {

    private long org;
    private long booktype;
    /**
     * Boxed, unlike org and book type, so the period may be null.
     */
    private Long period;
    private boolean checked;

    public OrgBooktypePeriod(long org, long booktype, Long period) {
        this.org = org;
        this.booktype = booktype;
        this.period = period;
    }

    public long getOrg() {
        return org;
    }

    public long getBooktype() {
        return booktype;
    }

    public Long getPeriod() {
        return period;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
