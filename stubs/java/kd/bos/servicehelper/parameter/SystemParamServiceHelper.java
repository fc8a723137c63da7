// Stand-in for the platform's application parameters: the values an org has set, in t_bas_sysparam.
package kd.bos.servicehelper.parameter;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SystemParamServiceHelper {

    /** The org's value of the app's parameter, or null when it has not been set. */
    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        return DB.query(DBRoute.of("sys"), "SELECT fvalue FROM t_bas_sysparam WHERE fappid = ? AND forgid = ? AND fkey = ?",
                new Object[] { appId, orgId, key }, rs -> rs.next() ? rs.getString(1) : null);
    }
}
