/*
 * Extends the balance key with voucher, organization, book type and period ids, so one key ties a
 * balance change to the voucher and period it came from. Instances are built either from a query
 * Row, with the account table id passed in, or from a voucher and one of its entries as
 * DynamicObjects. equals and hashCode cover all nine ids through the parent chain. getKeyValues
 * lists the four voucher-level ids ahead of the five balance ids.
 */
package kd.fi.gl.balcal;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class BalanceLogKey extends BalanceKey {

    private long voucherId;
    private long orgId;
    private long bookTypeId;
    private long periodId;

    /**
     * The row does not carry the account table, so the caller supplies it. The account id comes
     * from the "masterid" column and the voucher id from "id".
     */
    public BalanceLogKey(Row row, long acctTableId) {
        super(acctTableId, row.getLong("masterid"), row.getLong("currency"), row.getLong("assgrp"), row.getLong("measureunit"));
        this.voucherId = row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId = row.getLong("booktype");
        this.periodId = row.getLong("period");
    }

    /**
     * v supplies the voucher-level ids and ve the entry's account, currency, assgrp and measure
     * unit, read through dotted property paths. The account id is taken from the account's master
     * id, matching the Row constructor.
     */
    public BalanceLogKey(DynamicObject v, DynamicObject ve) {
        super(ve.getLong("account.accounttable.id"), ve.getLong("account.masterid"), ve.getLong("currency.id"), ve.getLong("assgrp.id"),
            ve.getLong("measureunit.id"));
        this.voucherId = v.getLong("id");
        this.orgId = v.getLong("org.id");
        this.bookTypeId = v.getLong("booktype.id");
        this.periodId = v.getLong("period.id");
    }

    @Override
    public long[] getKeyValues() {
        // Nine ids: voucher, org, book type and period first, then the same five values BalanceKey
        // returns, in the same order.
        return new long[] {voucherId, orgId, bookTypeId, periodId, this.getAccountId(), this.getAccountTableId(), this.getCurrencyId(),
            this.getAssgrpId(), this.getMeasureunitId()};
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
        // Starts from the parent hash, which already mixes the three BalanceKey fields and
        // whatever Key contributes, and then folds in the four voucher-level ids.
        int result = super.hashCode();
        result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
        result = prime * result + (int) (orgId ^ (orgId >>> 32));
        result = prime * result + (int) (periodId ^ (periodId >>> 32));
        result = prime * result + (int) (voucherId ^ (voucherId >>> 32));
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
        // Requires the exact same class, so equality stays symmetric with BalanceKey, which
        // applies the same check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BalanceLogKey other = (BalanceLogKey) obj;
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
        return "voucherId=" + voucherId + ",orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId=" + periodId + "," + super.toString();
    }
}
