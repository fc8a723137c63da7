package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 往来账科目与凭证分录科目不一致检查修复类
 */
public class AccountErrorUnit extends AbstractDataCheckAndRepairService {

    /** The rows are backed up, un-written-off and deleted, and their vouchers' records generated again. */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildFromVoucher(checkType, selectedIds);
    }

    /** Rows whose account is not the master of their voucher entry's account. */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        // A row stores the account's master id, so it is compared with acc.fmasterid, not the
        // entry's own account id. The inner joins skip rows whose entry or account no longer
        // exists.
        return queryCheck(param, "select" + ACCT_FIELDS + " from t_gl_acccurrent acct join t_gl_voucherentry ve on "
            + "acct.fvchentryid = ve.fentryid join t_bd_account acc on ve.faccountid = acc.fid "
            + "where acct.faccountid != acc.fmasterid", ACCT_ORG_COLUMNS);
    }
}
