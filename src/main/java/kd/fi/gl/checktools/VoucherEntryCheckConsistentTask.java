/*
 * Runs one existence query on the fi route for voucher entries whose org or period id is 0. If one
 * is found, it saves a failed result. Two named tenants skip the query and pass.
 */
package kd.fi.gl.checktools;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;

/**
 * 校验凭证表，一致性校验：凭证分录表(t_gl_voucherentry)中的组织（forgid）和期间（fperiodid）是否缺失
 */
public class VoucherEntryCheckConsistentTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        //过滤掉一些租户
        String tenantId = RequestContext.get().getTenantId();
        // For these tenant ids, the method returns true without querying or saving anything.
        if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
            return true;
        }
        // top 1 stops at the first matching row, because only existence matters.
        String querySql = "select top 1 fid from t_gl_voucherentry where forgid = 0 or fperiodid = 0";

        boolean checkResult = DB.query(DBRoute.of("fi"), querySql, resultSet -> {
            // When next() finds a row, this returns false, and the check fails.
            return !resultSet.next();
        });

        if (!checkResult) {
            FIDataCheckUtil.saveResult("gl", "gl", false,
                    ResManager.loadKDString("存在凭证分录的组织和期间未设置的数据。", "VoucherEntryCheckConsistentTask_0", "fi-gl-common"), this.getClass().getName());
        }

        return checkResult;
    }

}
