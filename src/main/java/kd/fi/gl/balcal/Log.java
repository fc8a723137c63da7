package kd.fi.gl.balcal;

/**
 * One key's movement in a period; logs of the same key merge by adding up.
 */
public abstract class Log {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Adds the other log's amounts and count to this one. */
    public void add(Log other) {
        // The subclasses call this first and then add their own amounts.
        count += other.count;
    }
}
