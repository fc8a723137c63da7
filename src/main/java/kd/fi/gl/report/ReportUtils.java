package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.AccountUtils;

/**
 * 报表公共方法
 */
public class ReportUtils {

    private ReportUtils() {
    }

    /**
     * The accounts of the orgs valid at the end period that carry every one of the flex fields as an assist
     * dimension (all valid accounts when no flex field is given).
     */
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIds, long accountTableId, Set<String> flexFields, long endPeriodId) {
        Set<Long> accountIds = new HashSet<>();
        for (Long orgId : orgIds) {
            // Start from all valid accounts and keep only those also found for each flex field, so
            // an account must carry every field.
            Set<Long> orgAccountIds = AccountUtils.getAccountIdSet(orgId, accountTableId, endPeriodId, false, null);
            for (String flexField : flexFields) {
                orgAccountIds.retainAll(AccountUtils.getAccountIdSet(orgId, accountTableId, endPeriodId, false,
                        new QFilter("checkitementry.asstactitem.flexfield", "=", flexField)));
            }
            // Accounts of all orgs are merged; an empty org list gives an empty set.
            accountIds.addAll(orgAccountIds);
        }
        return accountIds;
    }
}
