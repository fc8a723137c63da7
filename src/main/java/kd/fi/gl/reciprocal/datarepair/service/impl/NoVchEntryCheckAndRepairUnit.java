package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 往来账对应的凭证分录不存在检查修复类
 */
public class NoVchEntryCheckAndRepairUnit extends AbstractDataCheckAndRepairService {

    /** The rows are backed up, un-written-off and deleted, and their vouchers' records generated again. */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildFromVoucher(checkType, selectedIds);
    }

    /** Rows made from a voucher entry (not initial rows) whose entry no longer exists. */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        // A zero fvchentryid marks a row not made from a voucher, so it is skipped. With the left
        // join, a vanished entry shows up as a null fentryid.
        return queryCheck(param, "select" + ACCT_FIELDS + " from t_gl_acccurrent acct left join t_gl_voucherentry ve on "
            + "acct.fvchentryid = ve.fentryid where acct.fvchentryid != 0 and ve.fentryid is null", ACCT_ORG_COLUMNS);
    }
}
