package kd.fi.gl.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * 凭证分录动态对象的包装类
 */
public class VoucherEntryInfo {

    private final DynamicObject dynObj;

    private VoucherEntryInfo(DynamicObject dynObj) {
        this.dynObj = dynObj;
    }

    public static VoucherEntryInfo newEntryInfo(DynamicObjectType entryType) {
        return new VoucherEntryInfo(new DynamicObject(entryType));
    }

    public DynamicObject toDynamicObject() {
        return this.dynObj;
    }

    public void setSeq(int seq) {
        this.dynObj.set("seq", Integer.valueOf(seq));
    }

    public void setDesc(String desc) {
        this.dynObj.set("edescription", desc);
    }

    /**
     * Takes account, assist group, currency, measure unit, quantity and rate from the amount, and the amounts on
     * the side its direction names ("1" debit, "-1" credit).
     */
    public void loadAmountInfo(AmountInfo amount) {
        boolean debit = "1".equals(amount.getDc());
        this.dynObj.set("account_id", amount.getAccountId());
        this.dynObj.set("assgrp_id", amount.getAssgrpId());
        this.dynObj.set("currency_id", amount.getCrrencyId());
        this.dynObj.set("measureunit_id", amount.getMeasureUnitID());
        this.dynObj.set("entrydc", amount.getDc());
        this.dynObj.set("oriamount", amount.getOriAmount());
        this.dynObj.set(debit ? "debitori" : "creditori", amount.getOriAmount());
        this.dynObj.set(debit ? "debitlocal" : "creditlocal", amount.getLocAmount());
        this.dynObj.set("quantity", amount.getQty());
        this.dynObj.set("localrate", amount.getRate());
    }

    /**
     * A new entry of the same type with every value but the primary key, so it can join another voucher.
     */
    public VoucherEntryInfo copy() {
        DynamicObjectType type = this.dynObj.getDynamicObjectType();
        VoucherEntryInfo copy = newEntryInfo(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = this.dynObj.get(prop.getName());
            if (prop != type.getPrimaryKey() && !(value instanceof DynamicObjectCollection)) {
                copy.dynObj.set(prop.getName(), value);
            }
        }
        return copy;
    }
}
