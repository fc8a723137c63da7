package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来账核销状态与余额不符检查修复类
 */
public class AcctStatusErrorUnit extends AbstractDataCheckAndRepairService {

    /** The rows are backed up and their status set from their balance. */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // An unusable selection returns its message here, and nothing is repaired.
        String message = checkSelection(selectedIds);
        return message != null ? message
            : repair(checkType, selectedIds, () -> ReciprocalDataRepairUtil.updateStatusByBalance(selectedIds));
    }

    /**
     * Rows whose status does not follow their balance: "0" (open) needs the full amount, "2" (fully written off) a
     * zero balance, "1" (partly) neither.
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        // Example: amount 100 with balance 40 must be '1', balance 0 must be '2', and balance 100
        // must be '0'. updateStatusByBalance writes the same rule.
        return queryCheck(param, "select" + ACCT_FIELDS + " from t_gl_acccurrent acct where ((acct.fstatus = '0' "
            + "and acct.famountbalfor != acct.famountfor) or (acct.fstatus = '2' and acct.famountbalfor != 0) "
            + "or (acct.fstatus = '1' and (acct.famountbalfor = 0 or acct.famountbalfor = acct.famountfor)))",
            ACCT_ORG_COLUMNS);
    }
}
