package kd.fi.gl.reciprocal.datarepair.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;

/**
 * 往来数据修复工具：备份往来账、反核销、修复日志、报表列
 */
public class ReciprocalDataRepairUtil {

    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Its columns are the repair time followed by every column of t_gl_acccurrent, in order. It
     * must change whenever that table changes.
     */
    public static final String BACKUP_TABLE = "t_gl_acccurrent_bak";

    /**
     * Key, type, base-data entity and caption of the current-account columns of the checks; the caller's columns go
     * after the first three.
     */
    private static final String[][] ACCT_COLUMNS = {{"org", "basedata", "bos_org", "组织"},
        {"booktype", "basedata", "bd_accountbookstype", "账簿类型"}, {"period", "basedata", "bd_period", "期间"},
        {"accounttable", "basedata", "bd_accounttable", "科目表"}, {"account", "basedata", "bd_accountview", "科目"},
        {"assgrp", "basedata", "gl_assist", "核算维度"}, {"currency", "basedata", "bd_currency", "币别"},
        {"amountfor", "amount", null, "原币金额"}, {"amountbalfor", "amount", null, "原币余额"},
        {"localcurrency", "basedata", "bd_currency", "本位币"}, {"amount", "amount", null, "本位币金额"},
        {"amountbal", "amount", null, "本位币余额"}, {"bizdate", "date", null, "业务日期"},
        {"expiredate", "date", null, "到期日"}, {"biznum", "text", null, "业务编号"},
        {"description", "text", null, "摘要"}, {"status", "text", null, "核销状态"},
        {"voucherid", "text", null, "凭证分录id"}, {"voucherentry", "text", null, "凭证id"}, {"id", "text", null, "id"}};

    /** "?,?,..." for an in-list of n values. */
    public static String marks(int n) {
        // With n = 0 this gives "in ()", which is why callers skip empty lists. Example: marks(3)
        // gives "?,?,?".
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /**
     * Copies the rows as they are now into the backup table, stamped with the repair time, and returns the table's
     * name for the repair log.
     */
    public static String backAcccurrentByIds(List<Long> acctIds, Date now) {
        // Nothing is copied for an empty list, but the table name is still returned for the log.
        if (!acctIds.isEmpty()) {
            List<Object> params = new ArrayList<>(acctIds.size() + 1);
            // The time is bound first because it fills the leading timestamp column; the ids
            // follow for the in-list.
            params.add(now);
            params.addAll(acctIds);
            DB.update(GL, "insert into " + BACKUP_TABLE + " select cast(? as timestamp), a.* from t_gl_acccurrent a "
                + "where a.fid in (" + marks(acctIds.size()) + ")", params.toArray());
        }
        return BACKUP_TABLE;
    }

    /** Undoes every write-off the rows take part in, on either side. */
    public static void doUnWriteOffByAcctIds(List<Long> acctIds) {
        if (!acctIds.isEmpty()) {
            // The ids are bound twice, once for each in-list.
            List<Object> params = new ArrayList<>(acctIds);
            params.addAll(acctIds);
            unWriteOff("fbuyerentryid in (" + marks(acctIds.size()) + ") or fwriteoffentryid in ("
                + marks(acctIds.size()) + ")", params.toArray());
        }
    }

    /** Undoes the write-offs of the given log rows. */
    public static void doUnWriteOffByLogIds(List<Long> logIds) {
        if (!logIds.isEmpty()) {
            unWriteOff("fid in (" + marks(logIds.size()) + ")", logIds.toArray());
        }
    }

    /**
     * Each log gives its amount back to both rows (the buyer's balance rises, the write-off side's, being negative,
     * falls) and is deleted; the rows' status then follows their balance.
     */
    private static void unWriteOff(String where, Object[] params) {
        // The logs are read before anything changes, because they are deleted below.
        DataSet logs = DB.queryDataSet("ReciprocalDataRepairUtil_unWriteOff", GL,
            "select fid, fbuyerentryid, fwriteoffentryid, famountfor, famount from t_gl_reciprocal_log where " + where,
            params);
        List<Object[]> balParams = new ArrayList<>(16);
        List<Object[]> logIds = new ArrayList<>(16);
        // A set, so a row on several logs, or on both sides, gets its status updated once.
        Set<Long> acctIds = new LinkedHashSet<>(16);
        for (Row row : logs) {
            BigDecimal amountfor = row.getBigDecimal("famountfor");
            BigDecimal amount = row.getBigDecimal("famount");
            // The write-off side holds negative amounts, so it takes the negated amount. Example:
            // a log of 30 moves a buyer balance of 70 to 100, and a write-off balance of -70 to
            // -100.
            balParams.add(new Object[] {amountfor, amount, row.getLong("fbuyerentryid")});
            balParams.add(new Object[] {amountfor.negate(), amount.negate(), row.getLong("fwriteoffentryid")});
            acctIds.add(row.getLong("fbuyerentryid"));
            acctIds.add(row.getLong("fwriteoffentryid"));
            logIds.add(new Object[] {row.getLong("fid")});
        }
        // Balances move first and the status is set last, because the status is read from the new
        // balance.
        DB.executeBatch(GL, "update t_gl_acccurrent set famountbalfor = famountbalfor + ?, famountbal = famountbal + ? "
            + "where fid = ?", balParams);
        DB.executeBatch(GL, "delete from t_gl_reciprocal_log where fid = ?", logIds);
        // This covers every row the deleted logs touched, including rows outside the selection.
        updateStatusByBalance(acctIds);
    }

    /** Status from the balance: "0" nothing written off, "2" fully written off, "1" partly. */
    public static void updateStatusByBalance(Collection<Long> acctIds) {
        if (!acctIds.isEmpty()) {
            // The first matching case wins, so a row with both amount and balance at zero gets
            // '0', not '2'.
            DB.update(GL, "update t_gl_acccurrent set fstatus = case when famountbalfor = famountfor then '0' "
                + "when famountbalfor = 0 then '2' else '1' end where fid in (" + marks(acctIds.size()) + ")",
                acctIds.toArray());
        }
    }

    /** One row per repair: the check type, the time (which also stamps the backup), the outcome and who ran it. */
    public static void reciDataRepairLog(String checkType, Date time, String backupTable, String message,
        String status) {
        // A new id is generated for each log row, and the user is the one of the current request.
        DB.update(GL, "insert into t_gl_reci_repair_log (fid, fchecktype, frepairtime, fbackuptable, fmessage, "
            + "fstatus, fuserid) values (?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("t_gl_reci_repair_log"),
                checkType, time, backupTable, message, status, RequestContext.get().getCurrUserId()});
    }

    public static ReportColumn createColumn(LocaleString caption, String key, String type, boolean hide) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(key);
        column.setFieldType(type);
        column.setHide(hide);
        return column;
    }

    /**
     * The caller's columns go after org, book type and period. Only the id column is hidden.
     */
    public static List<AbstractReportColumn> getAccurrentColums(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> customColumns = new ArrayList<>(ACCT_COLUMNS.length + columns.size());
        // The index is part of each caption's resource key, so ACCT_COLUMNS must keep its order.
        for (int i = 0; i < ACCT_COLUMNS.length; i++) {
            String[] col = ACCT_COLUMNS[i];
            ReportColumn column = createColumn(new LocaleString(ResManager.loadKDString(col[3],
                "ReciprocalDataRepairUtil_" + i, "fi-gl-common")), col[0], col[1], "id".equals(col[0]));
            // Only base-data columns get an entity, and they show its name.
            if (col[2] != null) {
                column.setEntityId(col[2]);
                column.setDisplayProp("name");
            }
            customColumns.add(column);
            if (i == 2) {
                customColumns.addAll(columns);
            }
        }
        return customColumns;
    }
}
