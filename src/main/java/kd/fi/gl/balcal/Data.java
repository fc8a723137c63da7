/*
 * Is the base of in-memory balance rows: a fixed id plus a mutable period range and count.
 */
package kd.fi.gl.balcal;

/**
 * The common part of a balance row, valid for the periods fperiodid <= p < fendperiodid.
 */
public abstract class Data {
    private final long id;
    private long periodId;
    /**
     * The end period is exclusive: a row with periodId 5 and endPeriodId 8 covers 5 but not 8.
     */
    private long endPeriodId;
    /**
     * count defaults to 0; nothing here changes it except setCount.
     */
    private int count;

    protected Data(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
