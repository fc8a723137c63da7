package kd.fi.gl.accsys;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.QFBuilder;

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

    /**
     * The account table the book uses in the period; 0 when the org has no such book. A book version
     * switches the table from its enable period on: the newest version enabled by the period gives its
     * table, a period before every version the first version's old table, a book without versions its own.
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        if (book == null) {
            return 0L;
        }
        QFBuilder qfBuilder = new QFBuilder("org", "=", orgId).add("booktype", "=", bookTypeId);
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version",
                "enableperiod,oldaccttab,accounttable", qfBuilder.toArray(), "enableperiod desc");
        for (DynamicObject version : versions) {
            if (version.getLong("enableperiod") <= periodId) {
                return version.getLong("accounttable");
            }
        }
        return versions.isEmpty() ? book.getAccountTableId() : versions.get(versions.size() - 1).getLong("oldaccttab");
    }
}
