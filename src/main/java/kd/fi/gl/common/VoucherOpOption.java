package kd.fi.gl.common;

import kd.bos.cache.ThreadCache;

/**
 * Options of the voucher operation running in this thread.
 */
public class VoucherOpOption {

    private static final String EDIT_ACTION = "VoucherOpOption.editAction";

    private VoucherOpOption() {
    }

    /** Marks whether the running operation works on a voucher being edited on a form (not one stored). */
    public static void setEditAction(boolean edit) {
        ThreadCache.put(EDIT_ACTION, edit);
    }

    public static boolean isEditAction() {
        return Boolean.TRUE.equals(ThreadCache.get(EDIT_ACTION));
    }
}
