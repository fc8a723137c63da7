/*
 * Finds current-account (gl_acccurrent) entries that are not in status "0" yet have no reciprocal
 * log row, and repairs them. queryCheckDataSet runs two SQL queries and unions them: one for
 * positive amounts with no log as buyer entry, one for negative amounts with no log as write-off
 * entry. repairByCondition re-runs that query to collect ids, then calls repairSelected. For each
 * id, repairSelected backs the row up, un-writes-off the rows not in status "0", restores the
 * balances to the original amounts, sets status "0", and writes a repair log.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class NoReciprocalLogUnit extends AbstractDataCheckAndRepairService {

    /**
     * Returns a localized prompt only when nothing is selected. A successful repair returns null,
     * and a failure propagates as the rethrown exception.
     */
    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        // A null or empty list returns before any query, backup or log, so no log row is written
        // for it.
        if(CollectionUtils.isEmpty(recordIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
                    "fi-gl-common");
        }
        // 查询往来账数据
        List<QFilter> lstFilters = new ArrayList<>(16);
        // Ids with no matching row are simply absent from the DataSet, so they get no amount pair
        // and are not un-written-off.
        lstFilters.add(new QFilter("id", "in", recordIds));
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent",
                "id as acctid,status,amountfor,amount",
                lstFilters.toArray(new QFilter[]{}), null);

        // 收集往来账的原币金额、本位币金额，用于恢复余额；收集非未核销状态的往来账，用于反核销
        Map<Long, Tuple<BigDecimal, BigDecimal>> entryAndAmountMap = new HashMap<>(8);
        List<Long> writeOffedIds = new ArrayList<>(16);
        // The DataSet is iterated once and closed after the loop. Every selected id gets an amount
        // pair, but only rows whose status is not "0" are sent to un-write-off.
        for (Row row : reciprocalDataSet) {
            BigDecimal amountfor = row.getBigDecimal("amountfor");
            BigDecimal amount = row.getBigDecimal("amount");
            Long acctId = row.getLong("acctid");
            // item1 holds the original amount and item2 the local-currency amount. These later
            // become amountbalfor and amountbal, making each balance equal its full amount.
            entryAndAmountMap.put(acctId, new Tuple<>(amountfor, amount));
            if(!"0".equals(row.getString("status"))){
                writeOffedIds.add(acctId);
            }
        }
        reciprocalDataSet.close();

        // The same timestamp goes to the backup and to the log, which ties the two together.
        Date now = new Date();
        // These defaults are what the finally block logs. tableName stays empty if the backup
        // throws, and status "1" flips to "0" only in the catch.
        String tableName = "";
        String logMessage = "";
        String status = "1";
        // requiresNew makes the backup, un-write-off and update commit or roll back as one unit of
        // their own. Because this is a try-with-resources, the transaction handle is closed before
        // the finally block writes the log.
        try(TXHandle txHandle = TX.requiresNew()) {
            // The backup runs first so it holds the rows as they were before any change. The
            // entities are loaded only after the un-write-off, so the balances and status set
            // below are the last values written in this transaction.
            try {
                // 备份选中的往来账数据
                tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(recordIds, now);
                // 往来账反核销
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
                // 核销状态置0，往来账余额恢复
                DynamicObject[] accts = BusinessDataServiceHelper.load(recordIds.toArray(), EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                for (DynamicObject acct : accts) {
                    Tuple<BigDecimal, BigDecimal> amountAndAmountlocalTuple = entryAndAmountMap.get(acct.getLong("id"));
                    // This guard skips a loaded entity that had no row in the earlier query,
                    // leaving that entity's values as loaded.
                    if(amountAndAmountlocalTuple != null){
                        // Example: amountfor 500 and amount 3500 give amountbalfor 500, amountbal
                        // 3500 and status "0". The entry then shows its whole amount as still
                        // open.
                        acct.set("amountbalfor", amountAndAmountlocalTuple.item1);
                        acct.set("amountbal", amountAndAmountlocalTuple.item2);
                        acct.set("status", "0");
                    }
                }
                SaveServiceHelper.update(accts);
            } catch (Exception e) {
                // The rollback undoes the backup, un-write-off and update together. The message
                // and status "0" are kept for the log, and the rethrow lets the caller see the
                // failure.
                txHandle.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        } finally {
            // 记录往来数据修复日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        return null;
    }

    /**
     * Re-runs the same check query with the caller's filter, so only rows that still fail the
     * check are repaired. The DataSet is closed by try-with-resources before the repair begins,
     * and an empty result yields the "select rows" prompt.
     */
    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> recordIds=new ArrayList<>(8);
        try (DataSet dataSet = this.queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
            }
        }
        // The check type is read from the same filter and passed through only for the repair log.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {

        FilterInfo filterInfo = param.getFilter();
        // A null or zero org means no org restriction. In that case the book type and account
        // table are neither validated nor used.
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // 指定组织时，账簿类型和科目表必填
        if (orgId != null && orgId != 0L) {
            if (bookTypeId == null || bookTypeId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4",
                        "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8",
                        "fi-gl-common"));
            }
        }
        // 1 非未核销状态、无核销记录的正数（买方）分录
        StringBuilder buyerentrySb = new StringBuilder();
        // The left join with "rin.fid is null" keeps only entries that no log row names as buyer
        // entry. Together with the status and sign conditions, this gives positive entries marked
        // as written off with no buyer-side record.
        buyerentrySb.append("select ")
                .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, " +
                        "acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, " +
                        "acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, " +
                        "acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, " +
                        "acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status," +
                        " acct.fvchentryid voucherid, acct.fsourcetype sourcetype, acct.fvoucherid voucherentry")
                .append(" from t_gl_acccurrent acct  left join t_gl_reciprocal_log rin on acct.fid = rin.fbuyerentryid")
                .append(" where acct.fstatus != '0' and rin.fid is null and acct.famountfor > 0");
        // All three ids are appended together, so when an org is given the scan is narrowed to one
        // org, one book type and one account table.
        if (orgId != null && orgId != 0L) {
            buyerentrySb.append(" and acct.forgid = ").append(orgId);
            buyerentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            buyerentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet buyerentrySet = DB.queryDataSet("NoReciprocalLogUnit_buyerentry_queryCheckDataSet", DBRoute.of("gl"), buyerentrySb.toString());

        // 2 非未核销状态、无核销记录的负数（核销方）分录
        StringBuilder writeoffentrySb = new StringBuilder();
        // Negative entries are matched on the write-off side of the log instead. An entry with
        // famountfor exactly 0 satisfies neither query and is never reported.
        writeoffentrySb.append("select ")
                .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, " +
                        "acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, " +
                        "acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, " +
                        "acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, " +
                        "acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status," +
                        " acct.fvchentryid voucherid, acct.fsourcetype sourcetype, acct.fvoucherid voucherentry")
                .append(" from t_gl_acccurrent acct left join t_gl_reciprocal_log rin on acct.fid = rin.fwriteoffentryid")
                .append(" where acct.fstatus != '0' and rin.fid is null and acct.famountfor < 0");
        if (orgId != null && orgId != 0L) {
            writeoffentrySb.append(" and acct.forgid = ").append(orgId);
            writeoffentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            writeoffentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet writeoffentrySet = DB.queryDataSet("NoReciprocalLogUnit_writeoffentry_queryCheckDataSet", DBRoute.of("gl"), writeoffentrySb.toString());
        // Both SELECT lists are identical in order and aliases, so the union lines up one set of
        // columns, including the "id" that repairByCondition reads.
        return buyerentrySet.union(writeoffentrySet);
    }
    
    /**
     * The report columns come from the shared current-account layout, so they match the aliases in
     * the SELECT list above.
     */
    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
