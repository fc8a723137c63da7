// Stand-in for the platform's preset cash-flow items: the org's presets (t_gl_presetcashflowitem) by account,
// side and item type; a preset for the entry's assist group wins over one for any group (assist group 0).
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;

public class PresetCashItemUtil {

    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params,
            long orgId, long accountTableId) {
        Map<PresetCashFlowItemParam, Long> items = new HashMap<>();
        for (PresetCashFlowItemParam p : params) {
            Long item = DB.query(DBRoute.of("gl"), "SELECT fcfitemid FROM t_gl_presetcashflowitem WHERE forgid = ? AND faccountid = ? "
                    + "AND fdc = ? AND fitemtype = ? AND fassgrpid IN (?, 0) ORDER BY fassgrpid DESC",
                    new Object[] { orgId, p.getAcctId(), p.getDc(), p.getItemType(), p.getAssgrp() },
                    rs -> rs.next() ? rs.getLong(1) : null);
            if (item != null) {
                items.put(p, item);
            }
        }
        return items;
    }
}
