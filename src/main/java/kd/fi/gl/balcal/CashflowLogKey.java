/*
 * Extends the cashflow key with the voucher, org, book type and period of an entry, so that
 * entries can be told apart per voucher and posting context. A key can be built from a query Row
 * or from a DynamicObject entry. Both paths fill the same four fields and pass the item, currency
 * and assgrp to the parent. getKeyValues, hashCode and equals each combine these four fields with
 * the parent's fields.
 */
package kd.fi.gl.balcal;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分录对应的现金流添加的key值
 *
 */
public class CashflowLogKey extends CashflowKey {
    private long voucherId;
    private long orgId;
    private long bookTypeId;
    private long periodId;

    /**
     * Without an assgrp, 0 is passed to the parent as the assgrp value.
     */
    public CashflowLogKey(Row cfRow, long cfItemId) {
        this(cfRow, cfItemId, 0);
    }

    public CashflowLogKey(Row cfRow, long cfItemId, long assgrpId) {
        // From a Row, the currency comes from the "localcur" column, and the other fields read
        // flat columns such as "id" and "org".
        super(cfItemId, cfRow.getLong("localcur"), assgrpId);
        this.voucherId = cfRow.getLong("id");
        this.orgId = cfRow.getLong("org");
        this.bookTypeId = cfRow.getLong("booktype");
        this.periodId = cfRow.getLong("period");
    }

    public CashflowLogKey(DynamicObject entryRow, long cfItemId) {
        this(entryRow, cfItemId, 0);
    }

    public CashflowLogKey(DynamicObject entryRow, long cfItemId, long assgrpId) {
        // From a DynamicObject, the currency is the book's base currency, read through a dotted
        // property path.
        super(cfItemId, entryRow.getLong("book.basecurrency.id"), assgrpId);
        this.voucherId = entryRow.getLong("id");
        this.orgId = entryRow.getLong("org.id");
        this.bookTypeId = entryRow.getLong("booktype.id");
        this.periodId = entryRow.getLong("period.id");
    }

    @Override
    public long[] getKeyValues() {
        // The array order is fixed: voucher, org, book type, period, then item, currency and
        // assgrp.
        return new long[]{voucherId, orgId, bookTypeId, periodId, getCfItemId(), getCurrencyId(), getAssgrpId()};
    }

    public long getVoucherId() {
        return voucherId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each long is folded to an int by XOR of its high and low halves, then mixed with prime
        // 31 on top of the parent's hash.
        result = prime * result + (int) (this.bookTypeId ^ (this.bookTypeId >>> 32));
        result = prime * result + (int) (this.orgId ^ (this.orgId >>> 32));
        result = prime * result + (int) (this.periodId ^ (this.periodId >>> 32));
        result = prime * result + (int) (this.voucherId ^ (this.voucherId >>> 32));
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
        // Parent fields are compared first. The class check then rejects an instance of the parent
        // class even when those fields match.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CashflowLogKey other = (CashflowLogKey) obj;
        if (bookTypeId != other.bookTypeId) {
            return false;
        }

        if (orgId != other.orgId) {
            return false;
        }

        if (periodId != other.periodId) {
            return false;
        }

        if (voucherId != other.voucherId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "voucherId=" + voucherId + ", orgId=" + orgId + ", bookTypeId=" +
                bookTypeId + ", periodId=" + periodId + "," + super.toString();
    }

}
