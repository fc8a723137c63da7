package kd.fi.bd.util;

// Stand-in for the base-data module's period helper.

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class PeriodUtil {

    private static final long MAX_PERIOD = 999999999L;

    /**
     * The end-period ids a balance row of the orgs can have that compare to periodId by op: the
     * periods of the period types of the orgs' books, in id order, then the open end MAX_PERIOD.
     */
    public static List<Long> getAvailableEndPeriodIds(String op, long periodId, Long[] orgIds) {
        if (!Set.of("=", ">", ">=", "<", "<=").contains(op)) {
            throw new IllegalArgumentException(op);
        }
        SqlBuilder sql = new SqlBuilder().append("SELECT fid FROM t_bd_period WHERE fid " + op + " ?", periodId)
                .appendIn(" AND fperiodtypeid IN (SELECT fperiodtypeid FROM t_bd_accountbooks WHERE forgid", orgIds)
                .append(") ORDER BY fid");
        List<Long> ids = DB.query(DBRoute.of("fi"), sql, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
        if (op.contains(">")) {
            ids.add(MAX_PERIOD);
        }
        return ids;
    }

    /** The same for cash-flow rows, which share the books' periods. */
    public static List<Long> getCashflowAvailableEndPeriodIds(String op, long periodId, Long[] orgIds) {
        return getAvailableEndPeriodIds(op, periodId, orgIds);
    }
}
