/*
 * Looks for vouchers with an entry whose main cash-flow item has fisassist '0' while the entry
 * still carries a nonzero main cash-flow assist group. If any such row exists, it saves one failed
 * result.
 */
package kd.fi.gl.checktools;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;

public class CheckVchCashFlowAssistTask implements FIDataCheckTask {

    public boolean execute() {
        // When FIDataCheckUtil.isStop() is true, the check returns false at once, before any query
        // runs and without saving a result.
        if(FIDataCheckUtil.isStop()){
            return false;
        }
        // 现金流量项目未启用核算维度，但凭证分录上带了核算维度
        String sql = "select distinct a.fid,a.fnumber " +
                ", a.forgid " +
                ",a.fbooktypeid " +
                ",a.fperiodid  " +
                "  from t_gl_voucher a " +
                "inner join t_gl_voucherentry b on a.fid = b.fid " +
                "inner join t_gl_cashflowitem c on b.fmaincfitemid = c.fid " +
                "where c.fisassist = '0' and b.fmaincfassgrpid <> 0 ";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql)) {
            // Only whether any row exists is used. The selected voucher columns are never read,
            // and the saved message does not name vouchers.
            if (!dataSet.isEmpty()) {
                FIDataCheckUtil.saveResult("gl", "gl", false,
                        ResManager.loadKDString("出现数据问题：主表项目无核算维度，但凭证现金流量带核算维度。", "CheckVchCashFlowAssistTask_0", "fi-gl-formplugin"),
                        "kd.fi.gl.checktools.CheckVchCashFlowAssistTask");
                return false;
            }
        }
        return true;
    }

}
