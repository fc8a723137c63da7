package kd.fi.gl.reciprocal.datarepair.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来数据检查修复基类：检查查询、按条件修复、报表列的公共实现
 */
public abstract class AbstractDataCheckAndRepairService implements IDataCheckAndRepairService {

    /** The current-account columns a check over t_gl_acccurrent (alias acct) returns. */
    protected static final String ACCT_FIELDS = " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, "
        + "acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, "
        + "acct.fcurrencyid currency, acct.famountfor amountfor, acct.famountbalfor amountbalfor, "
        + "acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, "
        + "acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, "
        + "acct.fvchentryid voucherid, acct.fsourcetype sourcetype, acct.fvoucherid voucherentry";

    /** The org filter on t_gl_acccurrent (alias acct). */
    protected static final String[] ACCT_ORG_COLUMNS = {"acct.forgid", "acct.fbooktypeid", "acct.facctableid"};

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Repairs every row the check finds now for the filter, not a selection made from an
        // earlier query.
        return repairSelected((String)param.getFilter().getValue("checktype"), checkIds(param));
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

    /** The ids of the rows the check finds now. */
    protected List<Long> checkIds(ReportQueryParam param) {
        List<Long> ids = new ArrayList<>(16);
        for (Row row : queryCheckDataSet(param)) {
            // The check's query must return an id column.
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Runs the check's SQL (which ends in a where clause) narrowed to the filter's org, book type and account table on
     * the given columns; when an org is given, book type and account table are required. Zero means all.
     */
    protected DataSet queryCheck(ReportQueryParam param, String sql, String... orgColumns) {
        FilterInfo filterInfo = param.getFilter();
        long[] values = {filterInfo.getLong("org"), filterInfo.getLong("booktype"), filterInfo.getLong("accounttable")};
        List<Object> params = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder(sql);
        // When org is zero no column is added at all, so the book type and account table are not
        // applied either.
        if (values[0] != 0L) {
            if (values[1] == 0L) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (values[2] == 0L) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
            // orgColumns[i] is paired with values[i]. Passing only "acct.forgid" filters by org
            // alone, and two columns filter by org and book type.
            for (int i = 0; i < orgColumns.length; i++) {
                sb.append(" and ").append(orgColumns[i]).append(" = ?");
                params.add(values[i]);
            }
        }
        return DB.queryDataSet(getClass().getSimpleName() + "_queryCheckDataSet", DBRoute.of("gl"), sb.toString(),
            params.toArray());
    }

    /**
     * Null when every selected id is still found by the check, else the message to show: nothing selected, or the
     * selection is stale.
     */
    protected String checkSelection(List<Long> selectedIds) {
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        // An all-zero filter runs the check over every org, so a selection taken from any org can
        // be confirmed.
        ReportQueryParam all = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 0L);
        filter.addFilterItem("booktype", 0L);
        filter.addFilterItem("accounttable", 0L);
        all.setFilter(filter);
        // If any selected id is no longer found by the check, for example because it was repaired
        // or changed since it was shown, the whole selection is rejected.
        if (!new HashSet<>(checkIds(all)).containsAll(selectedIds)) {
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择", "ReciprocalDataCheckAndRepairPlugin_3",
                "fi-gl-common");
        }
        return null;
    }

    /**
     * Rebuilds current-account rows from their vouchers: the rows are backed up, un-written-off and deleted, then the
     * reciprocal records of their vouchers are generated again (for entries that still qualify).
     */
    protected String rebuildFromVoucher(String checkType, List<Long> selectedIds) {
        String message = checkSelection(selectedIds);
        if (message != null) {
            return message;
        }
        // The voucher ids are read before the rows are deleted, because afterwards they can no
        // longer be looked up.
        Set<Long> voucherIds = new HashSet<>(8);
        for (Row row : DB.queryDataSet(getClass().getSimpleName() + "_rebuild", DBRoute.of("gl"),
            "select fvoucherid from t_gl_acccurrent where fid in ("
                + ReciprocalDataRepairUtil.marks(selectedIds.size()) + ")", selectedIds.toArray())) {
            voucherIds.add(row.getLong("fvoucherid"));
        }
        // This order is needed. If records were regenerated before the delete,
        // processReciprocalRecord would still find the old rows linked to the entries and skip
        // them.
        return repair(checkType, selectedIds, () -> {
            ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(selectedIds);
            DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] {new QFilter("id", "in", selectedIds)});
            ReciprocalUtils.processReciprocalRecord(voucherIds);
        });
    }

    /**
     * Backs up the rows and runs the repair in a new transaction; the repair log is written whether it succeeds or
     * fails. Returns "" on success.
     */
    protected String repair(String checkType, List<Long> backupIds, Runnable repair) {
        Date now = new Date();
        // If the backup fails before it returns a table name, the log gets an empty table name.
        String tableName = "";
        String logMessage = "";
        String status = "1";
        // requiresNew makes the backup and the repair commit or roll back apart from any caller
        // transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(backupIds, now);
                repair.run();
            } catch (RuntimeException e) {
                // Rolls back both the backup and the repair, keeps the message for the log, and
                // rethrows so the caller sees the failure.
                txHandle.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        } finally {
            // The finally runs after the new transaction is closed, so the log is not rolled back
            // with it.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        // "" means success; the messages from checkSelection are non-empty.
        return "";
    }
}
