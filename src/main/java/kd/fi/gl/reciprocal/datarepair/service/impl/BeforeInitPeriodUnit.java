/*
 * Finds rows in t_gl_acccurrent whose period is earlier than the end-init period recorded in
 * t_gl_reci_init_state for an account that has finished initialisation, and deletes them.
 * queryCheckDataSet builds the check query from the report filter. repairByCondition feeds the ids
 * of that query into repairSelected. repairSelected re-runs the same conditions on the chosen ids
 * and refuses to act unless every id still matches. Then, in its own transaction, it backs up the
 * rows, reverses write-offs for rows whose status is not "0", deletes them, and always writes a
 * repair log.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 发生额期间小于开账期间检查修复类
 */
public class BeforeInitPeriodUnit extends AbstractDataCheckAndRepairService {

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {

        // An empty selection returns a message and changes nothing; the method returns an empty
        // string only on success.
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }

        // The Long ids become a comma list for the IN clause, e.g. [101, 102] gives "101,102".
        String idsString = StringUtils.join(selectedIds.toArray(), ",");

        StringBuilder sb = new StringBuilder();
        // The select list matches queryCheckDataSet, so the repair sees the same columns the check
        // showed.
        sb.append("select ").append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, "
            + "acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid "
            + "currency,"
            + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, "
            + "acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, "
            + "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherid, "
            + "acct.fsourcetype sourcetype, acct.fvoucherid voucherentry");

        // Current-amount rows hold master account ids, so the join matches acct.faccountid against
        // fmasterid of the account version named in the init-state record.
        sb.append(" from t_gl_acccurrent acct left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, "
            + "rin.faccountid, acc.fid, rin.fendinitperiod, acc.fmasterid, rin.fisendinit from  "
            + "t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid) recitemp "
            + "on acct.forgid = recitemp.forgid and acct.facctableid = recitemp.faccounttableid and "
            + "acct.fbooktypeid  = recitemp.fbooktypeid and acct.faccountid = recitemp.fmasterid where 1 =1 ");

        // The comparison sits in WHERE, so rows with no init-state match are dropped; period 0 is
        // excluded and only accounts flagged fisendinit = '1' count.
        sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0 and recitemp.fisendinit = '1' ");
        sb.append(" and acct.fid in( ");
        sb.append(idsString);
        sb.append(" )");

        DataSet dataSet = DB.queryDataSet("BeforeInitPeriodUnit_repairSelectedt",
            DBRoute.of("gl"), sb.toString());

        // Every matched id goes into acctIds; ids whose status is anything but "0" also go into
        // writeOffedIds and must be un-written-off before deletion.
        List<Long> acctIds = new ArrayList<>(8);
        List<Long> writeOffedIds = new ArrayList<>(8);
        for (Row row : dataSet) {
            Long acctId = row.getLong("id");
            acctIds.add(acctId);
            if (!"0".equals(row.getString("status"))) {
                writeOffedIds.add(acctId);
            }
        }
        dataSet.close();

        // If any selected id no longer meets the condition, nothing is changed. For example,
        // selecting [1,2,3] when the query returns only [1,2] gives the refresh message.
        if (!acctIds.containsAll(selectedIds)) {
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择", "ReciprocalDataCheckAndRepairPlugin_3", "fi-gl-common");
        }

        // The same timestamp is passed to the backup and to the log so the two can be matched.
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";

        // requiresNew gives the repair its own transaction, independent of any caller's.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The backup runs first so its table name is known to the log; un-write-off then
                // runs before the delete.
                tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(selectedIds, now);
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
                QFilter delFilter = new QFilter("id", "in", selectedIds);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] {delFilter});
            } catch (Exception e) {
                // On failure the transaction is marked for rollback, the message and status "0"
                // are kept for the log, and the exception is rethrown.
                txHandle.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        } finally {
            // Runs after the transaction handle closes, so both success and failure are logged.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }

        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> acctIds = new ArrayList<>(8);
        // try-with-resources closes the check DataSet before repairSelected opens its own query.
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                acctIds.add(row.getLong("id"));
            }
        }
        // checktype is only passed through to the repair log.
        String checkType = (String)param.getFilter().getValue("checktype");
        // If the check finds nothing, the empty list makes repairSelected return the "select rows"
        // message.
        return repairSelected(checkType, acctIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();

        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // With an org chosen, both book type and account table are required; with no org (null or
        // 0) the query spans all orgs.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }

            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(
                    ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, "
            + "acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid "
            + "currency,"
            + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, "
            + "acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, "
            + "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherid, "
            + "acct.fsourcetype sourcetype, acct.fvoucherid voucherentry");

        sb.append(" from t_gl_acccurrent acct left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, "
            + "rin.faccountid, acc.fid, rin.fendinitperiod, acc.fmasterid, rin.fisendinit from  "
            + "t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid) recitemp "
            + "on acct.forgid = recitemp.forgid and acct.facctableid = recitemp.faccounttableid and "
            + "acct.fbooktypeid  = recitemp.fbooktypeid and acct.faccountid = recitemp.fmasterid where 1 =1 ");

        // The three filter values are appended as plain numbers, which scopes the check to one
        // org, book type and account table.
        if (orgId != null && orgId != 0) {
            sb.append(" and acct.forgid = ").append(orgId);
            sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            sb.append(" and acct.facctableid = ").append(accountTableId);
        }
        sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0 and "
            + "recitemp.fisendinit = '1' ");

        // The caller owns the returned DataSet and must close it.
        return DB.queryDataSet("BeforeInitPeriodUnit_queryCheckDataSet", DBRoute.of("gl"),
            sb.toString());
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // These columns line up with the acct.* aliases selected above.
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
