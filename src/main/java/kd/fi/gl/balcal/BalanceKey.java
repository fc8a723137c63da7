/*
 * Identifies one balance row by account table, account, currency, assgrp and measure unit, adding
 * three ids to the currency and assgrp kept by the parent Key. equals and hashCode chain to the
 * parent before comparing the three local fields, so a key works as a hash-map key. getKeyValues
 * gives the five ids in a fixed order.
 */
package kd.fi.gl.balcal;

public class BalanceKey extends Key {

    private long accountId;
    private long accountTableId;
    private long measureunitId;

    /**
     * The parameter order (account table before account) differs from the order getKeyValues
     * returns, so positional callers must not swap the two ids.
     */
    public BalanceKey(long accountTableId, long accountId, long currencyId, long assgrpId, long measureunitId) {
        super(currencyId, assgrpId);
        this.accountId = accountId;
        this.accountTableId = accountTableId;
        this.measureunitId = measureunitId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    @Override
    public long[] getKeyValues() {
        // Order is accountId, accountTableId, currency, assgrp, measure unit, which is not the
        // constructor's order.
        return new long[] {accountId, accountTableId, getCurrencyId(), getAssgrpId(), measureunitId};
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each 64-bit id is folded to an int by XOR of its high and low halves, the same folding
        // Long.hashCode uses.
        result = prime * result + (int) (accountId ^ (accountId >>> 32));
        result = prime * result + (int) (accountTableId ^ (accountTableId >>> 32));
        result = prime * result + (int) (measureunitId ^ (measureunitId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact-class check means a BalanceKey never equals a subclass instance such as
        // BalanceLogKey, even with identical shared fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BalanceKey other = (BalanceKey) obj;
        if (accountId != other.accountId) {
            return false;
        }
        if (accountTableId != other.accountTableId) {
            return false;
        }
        if (measureunitId != other.measureunitId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "accountTableId:" + accountTableId + ",accountId:" + accountId + ",measureunitId:" + measureunitId + "," + super.toString();
    }
}
