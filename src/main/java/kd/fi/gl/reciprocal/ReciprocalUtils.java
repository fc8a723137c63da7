/*
 * Turns voucher entries into open gl_acccurrent records. processReciprocalRecord does this in one
 * SQL query per call, joining the reconciliation-account and init-state checks. The end-init route
 * splits an account's vouchers into batches of up to 500 and queues one task per batch on a
 * Producer. saveReciprocalRecordEndInitOnce writes one batch, skipping entries that already have
 * records, and adds its count to a shared total keyed by cacheKey, which clearReciEndInitcache
 * drops. Both routes build records through buildRecord and newRecord, and ReciprocalInitUtils also
 * uses newRecord. delAcccBeforePeroid undoes write-offs and then deletes the voucher records that
 * fall before the end-init period.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.reciprocal.producer.ReciprocalInitEndInitTask;
import kd.fi.gl.reciprocal.producer.ReciprocalInitParam;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.threads.Producer;

/**
 * 往来账工具：由凭证生成往来账记录
 */
public class ReciprocalUtils {

    /** Entries written by the end-init runs in progress, by org_booktype_user. */
    private static final Map<String, AtomicInteger> END_INIT_CACHE = new ConcurrentHashMap<>();
    /**
     * For example, 1,234 vouchers give the slices 0–499, 500–999 and 1000–1233, which makes three
     * tasks.
     */
    private static final int END_INIT_BATCH = 500;

    /**
     * Generates the current-account records of the vouchers: one per entry of a non-draft voucher on a reconciliation
     * account whose reciprocal init is finished for the voucher's org and book type, from the end-init period on, and
     * that has no record yet. A record starts open: balance = amount, status "0"; debit gives a positive amount.
     */
    public static void processReciprocalRecord(Set<Long> voucherIds) {
        // Returns before querying, so no "in ()" with zero placeholders is ever built.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        // acc.faccheck = '1' keeps only reconciliation accounts. reacc matches every version of
        // the account's master, so an init state on any version counts. The left join with
        // "acct.fid is null" drops entries that already have a record, and status 'A' vouchers are
        // left out. Amounts are debit minus credit: a 100 debit gives +100 and a 30 credit gives
        // -30.
        DataSet entries = DB.queryDataSet("ReciprocalUtils_processReciprocalRecord", DBRoute.of("gl"),
            "select ve.fentryid, vc.fid, vc.forgid, vc.fbooktypeid, vc.fperiodid, acc.faccounttableid, acc.fmasterid, "
                + "ve.fassgrpid, ve.fcurrencyid, vc.flocalcurid, ve.foriginaldebit - ve.foriginalcredit famountfor, "
                + "ve.flocaldebit - ve.flocalcredit famount, vc.fbizdate, vc.fbookeddate, vc.fnumber, ve.fdescription "
                + "from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid "
                + "join t_bd_account acc on ve.faccountid = acc.fid and acc.faccheck = '1' "
                + "join t_bd_account reacc on reacc.fmasterid = acc.fmasterid "
                + "join t_gl_reci_init_state reit on reit.faccountid = reacc.fid and reit.fisendinit = '1' "
                + "and reit.forgid = vc.forgid and reit.fbooktypeid = vc.fbooktypeid and vc.fperiodid >= reit.fendinitperiod "
                + "left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid "
                + "where vc.fbillstatus != 'A' and acct.fid is null and vc.fid in ("
                + ReciprocalDataRepairUtil.marks(voucherIds.size()) + ")", voucherIds.toArray());
        // One timestamp serves as createtime for all records of this call.
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(16);
        for (Row row : entries) {
            records.add(buildRecord(row, now));
        }
        // All rows are saved in one call after the loop, even when the query matched nothing.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** A new open record of a voucher entry row (the columns of processReciprocalRecord's query). */
    private static DynamicObject buildRecord(Row row, Date now) {
        DynamicObject record = newRecord(now);
        record.set("org", row.getLong("forgid"));
        record.set("booktype", row.getLong("fbooktypeid"));
        // Voucher records carry the voucher's period, while init records use period 0;
        // delAcccBeforePeroid relies on this.
        record.set("period", row.getLong("fperiodid"));
        record.set("accounttable", row.getLong("faccounttableid"));
        record.set("account", row.getLong("fmasterid"));
        record.set("assgrp", row.getLong("fassgrpid"));
        record.set("currency", row.getLong("fcurrencyid"));
        record.set("localcurrency", row.getLong("flocalcurid"));
        // Balances start equal to the amounts in both currencies, which is what an open status "0"
        // record needs.
        record.set("amountfor", row.getBigDecimal("famountfor"));
        record.set("amountbalfor", row.getBigDecimal("famountfor"));
        record.set("amount", row.getBigDecimal("famount"));
        record.set("amountbal", row.getBigDecimal("famount"));
        record.set("bizdate", row.getDate("fbizdate"));
        record.set("bookeddate", row.getDate("fbookeddate"));
        record.set("biznum", row.getString("fnumber"));
        record.set("description", row.getString("fdescription"));
        // This link is what the left join in processReciprocalRecord and the done set in
        // saveReciprocalRecordEndInitOnce test to skip entries that already have a record.
        record.set("vchentryid", row.getLong("fentryid"));
        record.set("voucherid", row.getLong("fid"));
        return record;
    }

    /** A new open record with its id, its master id (the same), always in effect. */
    static DynamicObject newRecord(Date now) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        // A fresh record is its own master, because masterid takes the same generated id; simulate
        // maps are keyed by master id.
        long id = DB.genLongId("t_gl_acccurrent");
        record.set("id", id);
        record.set("masterid", id);
        record.set("status", "0");
        record.set("createtime", now);
        // The effective window runs from GLUtil's init begin date to its end date.
        record.set("effectivedate", GLUtil.getInitBeginDate());
        record.set("uneffectivedate", GLUtil.getEndDate());
        return record;
    }

    /** Deletes the account's voucher records of periods before the end-init period, undoing their write-offs first. */
    public static void delAcccBeforePeroid(Long org, Long bookType, long accountMasterId, Long endInitPeriodId) {
        // "period > 0" keeps init records (period 0), and the strict "<" keeps the end-init period
        // itself. With end-init period P, records of P and later stay.
        QFilter[] filters = { new QFilter("org", "=", org), new QFilter("booktype", "=", bookType),
                new QFilter("account", "=", accountMasterId), new QFilter("period", ">", 0L),
                new QFilter("period", "<", endInitPeriodId) };
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "id", filters)) {
            ids.add(row.getLong("id"));
        }
        if (!ids.isEmpty()) {
            // Write-offs are undone while the rows still exist, before they are deleted.
            ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(ids);
            DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] { new QFilter("id", "in", ids) });
        }
    }

    /**
     * Queues, in batches of vouchers, the end-init tasks that turn the account's entries on non-draft vouchers
     * from the end-init period on into records.
     */
    public static void batchSaveReciprocalRecordsEndInitNew(Long org, Long bookType, Long endInitPeriodId,
            long accountMasterId, Long localCurrency, Long acctTable, DynamicObject reciprocalInitState, Producer producer)
            throws InterruptedException {
        // The same filter list goes into each task's param, so a task can query with these
        // conditions plus its own id batch.
        List<QFilter> filters = Arrays.asList(new QFilter("org", "=", org), new QFilter("booktype", "=", bookType),
                new QFilter("period", ">=", endInitPeriodId), new QFilter("billstatus", "!=", "A"),
                new QFilter("entries.account.masterid", "=", accountMasterId));
        // Keeps the id order from the query and drops any repeated id, so no voucher lands in two
        // batches.
        Set<Long> voucherIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id", filters.toArray(new QFilter[0]), "id")) {
            voucherIds.add(row.getLong("id"));
        }
        List<Long> ids = new ArrayList<>(voucherIds);
        for (int from = 0; from < ids.size(); from += END_INIT_BATCH) {
            // subList is a view of ids, and Math.min caps the last slice at the list end.
            ReciprocalInitParam param = new ReciprocalInitParam(org, bookType, endInitPeriodId, localCurrency, acctTable,
                    accountMasterId, reciprocalInitState, filters, ids.subList(from, Math.min(ids.size(), from + END_INIT_BATCH)));
            // Each task gets the next number from the producer's counter; put declares
            // InterruptedException, which this method passes on.
            producer.getTaskQueue().put(new ReciprocalInitEndInitTask(param, producer.getProduceTaskCnt().incrementAndGet(), producer));
        }
    }

    /**
     * Writes the records of the vouchers' entries that the filters pick and that have none yet, in the given local
     * currency and account table; returns the number of entries written.
     */
    public static int saveReciprocalRecordEndInitOnce(Long localCurrency, Long acctTable, Collection<QFilter> filters,
            List<Long> voucherIds, String cacheKey) {
        // Copied so adding the id filter leaves the caller's collection, shared across batches,
        // unchanged.
        List<QFilter> qfs = new ArrayList<>(filters);
        qfs.add(new QFilter("id", "in", voucherIds));
        // The computed columns reuse the names processReciprocalRecord uses, so buildRecord reads
        // both result sets the same way.
        DataSet entries = QueryServiceHelper.queryDataSet("ReciprocalUtils_saveReciprocalRecordEndInitOnce", "gl_voucher",
                "entries.id fentryid,id fid,org forgid,booktype fbooktypeid,period fperiodid,localcur flocalcurid,"
                        + "entries.account.accounttable faccounttableid,entries.account.masterid fmasterid,"
                        + "entries.assgrp fassgrpid,entries.currency fcurrencyid,entries.debitori dori,entries.creditori cori,"
                        + "entries.debitlocal dlocal,entries.creditlocal clocal,bizdate fbizdate,bookeddate fbookeddate,"
                        + "billno fnumber,entries.edescription fdescription",
                qfs.toArray(new QFilter[0]), "id,entries.seq")
                .addField("dori - cori", "famountfor").addField("dlocal - clocal", "famount");
        // Seeded with the entries of these vouchers that already have records.
        Set<Long> done = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "vchentryid",
                new QFilter[] { new QFilter("voucherid", "in", voucherIds) })) {
            done.add(row.getLong("vchentryid"));
        }
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(16);
        for (Row row : entries) {
            // add returns false for an id already seen, so an entry that has a record, or one
            // repeated in the result, is skipped.
            if (done.add(row.getLong("fentryid"))) {
                DynamicObject record = buildRecord(row, now);
                // The caller's account table and local currency replace the values buildRecord
                // read from the row.
                record.set("accounttable", acctTable);
                record.set("localcurrency", localCurrency);
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // Adds to the running total for the key; ConcurrentHashMap and AtomicInteger keep
        // concurrent tasks from losing counts. For example, batches of 300 and 120 leave 420.
        END_INIT_CACHE.computeIfAbsent(cacheKey, k -> new AtomicInteger()).addAndGet(records.size());
        return records.size();
    }

    public static void clearReciEndInitcache(String cacheKey) {
        // After removal, the next write under the key starts counting again from 0.
        END_INIT_CACHE.remove(cacheKey);
    }
}
