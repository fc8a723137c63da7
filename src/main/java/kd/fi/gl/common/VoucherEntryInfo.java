package kd.fi.gl.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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

    public int getSeq() {
        return this.dynObj.getInt("seq");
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

    @Override
    public String toString() {
        return "VoucherEntryInfo{" + this.dynObj + "}";
    }
}
