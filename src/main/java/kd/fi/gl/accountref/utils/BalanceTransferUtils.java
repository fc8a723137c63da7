package kd.fi.gl.accountref.utils;

/**
 * Helpers for carrying balances between account-table versions.
 */
public class BalanceTransferUtils {

    private BalanceTransferUtils() {
    }

    /** The key of an org, book type and account table in the version-balance bookkeeping: "org-bt-table". */
    public static String getBalTranferKey(long orgId, long bookTypeId, long accountTableId) {
        // AbstractCalculatorVersionBal splits this key on "-", so the parts must stay in the order
        // org, book type, table.
        return orgId + "-" + bookTypeId + "-" + accountTableId;
    }
}
