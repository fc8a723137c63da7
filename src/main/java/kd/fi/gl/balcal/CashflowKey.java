/*
 * Extends Key with the cash-flow item, so rows group by item, currency and assist group.
 */
package kd.fi.gl.balcal;

/**
 * Identifies a cash-flow row by cash-flow item (master id), currency and assist group.
 */
public class CashflowKey extends Key {
    private final long cfItemId;

    public CashflowKey(long cfItemId, long currencyId, long assgrpId) {
        super(currencyId, assgrpId);
        this.cfItemId = cfItemId;
    }

    public long getCfItemId() {
        return cfItemId;
    }

    @Override
    public long[] getKeyValues() {
        // The order is item, currency, assist group and must match the calculator's key fields.
        return new long[] {cfItemId, getCurrencyId(), getAssgrpId()};
    }

    @Override
    public int hashCode() {
        // Mixes the item into Key's hash, so keys that differ only in item usually land in
        // different buckets.
        return 31 * super.hashCode() + Long.hashCode(cfItemId);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals rejects null and non-Key objects first, so getClass is never called on
        // null. The class check keeps this key from equaling another Key subclass with the same
        // currency and assist group.
        return super.equals(obj) && getClass() == obj.getClass() && cfItemId == ((CashflowKey) obj).cfItemId;
    }

    @Override
    public String toString() {
        return "cfItemId:" + cfItemId + "," + super.toString();
    }
}
