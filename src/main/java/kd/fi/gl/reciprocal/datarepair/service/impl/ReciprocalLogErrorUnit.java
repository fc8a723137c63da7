package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 核销日志对应的往来账不匹配检查修复类
 */
public class ReciprocalLogErrorUnit extends AbstractDataCheckAndRepairService {

    /** The rows are backed up and un-written-off, which removes the wrong logs and restores both sides. */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // The ids are current-account rows. Every log that touches any of them is undone, not only
        // the wrong ones.
        String message = checkSelection(selectedIds);
        return message != null ? message
            : repair(checkType, selectedIds, () -> ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(selectedIds));
    }

    /**
     * Rows on either side of a write-off log whose two rows cannot be written off against each other: another org,
     * book type, account, assist group or currency, or a buyer side that is not positive or a write-off side that is
     * not negative.
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        // distinct is needed because a row on several logs matches once per log. Both rows of a
        // bad log are reported, and repairing either one undoes that log.
        return queryCheck(param, "select distinct" + ACCT_FIELDS + " from t_gl_acccurrent acct join t_gl_reciprocal_log "
            + "rin on acct.fid = rin.fbuyerentryid or acct.fid = rin.fwriteoffentryid join t_gl_acccurrent buyer on "
            + "rin.fbuyerentryid = buyer.fid join t_gl_acccurrent wo on rin.fwriteoffentryid = wo.fid where "
            + "(buyer.forgid != wo.forgid or buyer.fbooktypeid != wo.fbooktypeid or buyer.faccountid != wo.faccountid "
            + "or buyer.fassgrpid != wo.fassgrpid or buyer.fcurrencyid != wo.fcurrencyid or buyer.famountfor <= 0 "
            + "or wo.famountfor >= 0)", ACCT_ORG_COLUMNS);
    }
}
