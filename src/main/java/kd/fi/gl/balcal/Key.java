package kd.fi.gl.balcal;

/**
 * Groups log and balance rows; equals and hashCode cover currency and assist group, subclasses add
 * their own fields.
 */
public abstract class Key {
    private final long currencyId;
    private final long assgrpId;

    protected Key(long currencyId, long assgrpId) {
        this.currencyId = currencyId;
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    /** The key values in the order of the calculator's key fields. */
    public abstract long[] getKeyValues();

    @Override
    public int hashCode() {
        // Subclasses fold their own fields into this hash, so equal keys keep equal hashes.
        return 31 * Long.hashCode(currencyId) + Long.hashCode(assgrpId);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof Key)) {
            return false;
        }
        Key other = (Key) obj;
        return currencyId == other.currencyId && assgrpId == other.assgrpId;
    }

    @Override
    public String toString() {
        return "currencyId:" + currencyId + ",assgrpId:" + assgrpId;
    }
}
