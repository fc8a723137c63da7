// Stand-in for the platform's period-close check service: the check items set up for an application,
// sub-application (book type) and org, read from fcm_checkitem.
package kd.bos.ext.fi.fcm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ClosePeriodCheckExecutor {

    public static List<CheckItemDetail> queryCheckItemList(String appId, String subBizAppId, Long orgId, Object unused) {
        QFilter filter = new QFilter("appid", "=", appId).and("subbizappid", "=", subBizAppId).and("org", "=", orgId);
        return QueryServiceHelper.query("fcm_checkitem", "number,iseffective", filter.toArray()).stream()
                .map(o -> new CheckItemDetail(o.getString("number"), o.getBoolean("iseffective")))
                .collect(Collectors.toList());
    }
}
