/*
 * Keeps a list of voucher entry wrappers in step with the owning voucher's "entries" collection.
 * Adding an entry here also adds its dynamic object there, so saving the voucher saves every entry
 * added through this class.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 凭证分录集合：加入的分录同时挂到所属凭证的分录（entries）上
 */
public class VoucherEntryCollection implements Iterable<VoucherEntryInfo> {

    private final VoucherInfo owner;

    private final List<VoucherEntryInfo> entries = new ArrayList<>();

    public VoucherEntryCollection(VoucherInfo owner) {
        this.owner = owner;
    }

    public void add(VoucherEntryInfo entry) {
        this.entries.add(entry);
        // Mirrors the entry into the owner's dynamic object, so the voucher's stored entries match
        // this list.
        this.owner.toDynamicObject().getDynamicObjectCollection("entries").add(entry.toDynamicObject());
    }

    public void addAll(VoucherEntryCollection other) {
        // Iterates over a copy, so addAll(this) doubles the list once instead of failing while the
        // list grows. The entry objects are shared, not copied; VoucherEntryInfo.copy makes
        // separate ones.
        for (VoucherEntryInfo entry : new ArrayList<>(other.entries)) {
            add(entry);
        }
    }

    public int size() {
        return this.entries.size();
    }

    @Override
    public Iterator<VoucherEntryInfo> iterator() {
        return this.entries.iterator();
    }
}
