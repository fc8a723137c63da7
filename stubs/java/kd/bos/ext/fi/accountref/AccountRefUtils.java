// Stand-in for the platform's account version look-ups: the version of an account current at a period's end.
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {

    public static String getVersonKey(Long orgId, Long masterId, Long periodId) {
        return "account-version-" + orgId + "-" + masterId + "-" + periodId;
    }

    /** The latest version of the master account that has started by the period's end and not ended then, or null. */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam param) {
        Date end = param.getPeriod().getDate("enddate");
        QFilter filter = new QFilter("masterid", "=", param.getMasterId()).and("startdate", "<=", end)
                .and("enddate", ">", end);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", null, filter.toArray(), "startdate desc");
        return accounts.length == 0 ? null : accounts[0];
    }
}
