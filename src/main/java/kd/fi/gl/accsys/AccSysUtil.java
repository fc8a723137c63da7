package kd.fi.gl.accsys;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.cache.ThreadCacheKey;

/**
 * Account books of the accounting system, looked up by org and book type.
 */
public class AccSysUtil {

    private AccSysUtil() {
    }

    /** The org's book of the book type, or null when it has none. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        AccountBookInfo book = ThreadCache.get(ThreadCacheKey.getAccountBookKey(orgId, bookTypeId),
                () -> new AccountBookInfo(orgId, bookTypeId));
        return book.getId() == 0 ? null : book;
    }

    /** The account table the book uses in the period; 0 when the org has no such book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        return book == null ? 0L : book.getAccountTableId();
    }
}
