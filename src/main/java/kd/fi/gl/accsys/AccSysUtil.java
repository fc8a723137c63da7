package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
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
        // The book is kept in the thread cache under the org and book type key. An id of 0 means
        // the org has no such book.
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
        // The newest enable period comes first, so the first version enabled by the period is the
        // one in force. Period ids are compared as plain numbers.
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version",
                "enableperiod,oldaccttab,accounttable", qfBuilder.toArray(), "enableperiod desc");
        for (DynamicObject version : versions) {
            if (version.getLong("enableperiod") <= periodId) {
                return version.getLong("accounttable");
            }
        }
        // When no version is enabled by the period, the oldest version (last in descending order)
        // gives the table used before any switch.
        return versions.isEmpty() ? book.getAccountTableId() : versions.get(versions.size() - 1).getLong("oldaccttab");
    }

    /** The org's main book (of a main book type), or null when it has none. */
    public static AccountBookInfo getDefaultBookFromAccSys(Long orgId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "bookstype",
                new QFBuilder("org", "=", orgId).add("bookstype.accounttype", "=", "1").toArray());
        return book == null ? null : getBookFromAccSys(orgId, book.getLong("bookstype"));
    }

    /**
     * The orgs below the org in the org view, at every depth (the org itself left out). The form's permission
     * check of the platform is not made here.
     */
    public static Set<Long> getChildOrgsByView(Long orgId, long orgViewId, String formId) {
        // The set also serves as the visited guard: an org already found is not queued again, so a
        // loop in the structure cannot repeat forever.
        Set<Long> children = new HashSet<>();
        List<Long> parents = List.of(orgId);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                    new QFBuilder("view", "=", orgViewId).add("parent", "in", parents).toArray())) {
                if (children.add(row.getLong("org"))) {
                    next.add(row.getLong("org"));
                }
            }
            parents = next;
        }
        return children;
    }

    /**
     * The nearest org that is the org or a parent of each of the orgs, in the default org view; the first org when
     * they have none in common.
     */
    public static long getParentOrgByChildre(List<Long> orgIds) {
        List<Long> common = null;
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>();
            // Walks up the default view starting from the org. It stops at parent 0, at a missing
            // row, or at an org already in the chain.
            for (long org = orgId; org != 0 && !chain.contains(org); ) {
                chain.add(org);
                DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[] {
                        new QFilter("org", "=", org), new QFilter("view.isdefault", "=", true) });
                org = row == null ? 0L : row.getLong("parent");
            }
            if (common == null) {
                common = chain;
            } else {
                // retainAll keeps the first chain's nearest-first order, so element 0 is the
                // lowest common org. For example, chains 5,3,1 and 7,3,1 leave 3,1 and give 3.
                common.retainAll(chain);
            }
        }
        // orgIds must not be empty: with no orgs, common stays null and get(0) throws.
        return common == null || common.isEmpty() ? orgIds.get(0) : common.get(0);
    }
}
