package kd.fi.bd.service.balance;

// Stand-in for the base-data module's voucher query settings.
public class VoucherQueryUtils {

    /** Whether voucher-entry queries may filter on the entries' own org and period copies (fi.gl.voucher.entryredundant.filter). */
    public static boolean isEntryRedundantFilterEnable() {
        return Boolean.parseBoolean(System.getProperty("fi.gl.voucher.entryredundant.filter", "true"));
    }
}
