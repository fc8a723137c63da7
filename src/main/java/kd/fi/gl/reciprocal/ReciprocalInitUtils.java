package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 往来初始化：由初始往来数据（gl_initacccurrent）生成和更新往来账记录。Records from init rows have period 0.
 */
public class ReciprocalInitUtils {

    /**
     * Both copyInit and the reciprocalrecord link read these fields, so a field dropped here
     * breaks either the copy or the link.
     */
    private static final String INIT_FIELDS = "id,org,booktype,assgrp,currency,amountfor,amount,bizdate,expiredate,biznum,"
            + "description,reciprocalrecord";
    /**
     * Rows per call of buildReciprocalRecordFromInit; to cover all init rows, a caller calls again
     * until the list comes back empty.
     */
    private static final int BATCH = 1000;

    private ReciprocalInitUtils() {
    }

    /**
     * New records for up to 1000 init rows of the account's master that have none yet. Each init row is linked to
     * its record's id here, so once the records are saved the same rows do not come back.
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo book,
            QFilter orgFilter, QFilter bookTypeFilter, Long acctTableId) {
        // reciprocalrecord = 0 picks init rows not yet linked to a record; the account is matched
        // by master id, so every version of it counts.
        QFilter[] filters = { orgFilter, bookTypeFilter, new QFilter("account.masterid", "=", account.getLong("masterid")),
                new QFilter("reciprocalrecord", "=", 0L) };
        List<DynamicObject> records = new ArrayList<>(16);
        List<Object[]> links = new ArrayList<>(16);
        Date now = new Date();
        // Ordered by id, so each batch of 1000 is the same set of rows on a rerun.
        for (DynamicObject init : QueryServiceHelper.query("gl_initacccurrent", INIT_FIELDS, filters, "id", BATCH)) {
            DynamicObject record = ReciprocalUtils.newRecord(now);
            record.set("org", init.getLong("org"));
            record.set("booktype", init.getLong("booktype"));
            // Period 0 marks an init record; the "period > 0" filter in delAcccBeforePeroid leaves
            // these records alone.
            record.set("period", 0L);
            record.set("accounttable", acctTableId);
            record.set("account", account.getLong("masterid"));
            record.set("localcurrency", book.getBaseCurrencyId());
            copyInit(init, record);
            records.add(record);
            // The id is the one newRecord set, so the link points at the record that the caller
            // will save.
            links.add(new Object[] { record.getLong("id"), init.getLong("id") });
        }
        // The links are written here, while the records themselves are only returned and are saved
        // by the caller.
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_initacccurrent set freciprocalrecordid = ? where fid = ?", links);
        return records;
    }

    /** The open records of the init rows picked by the filter, set again from their init rows; null when none. */
    public static DynamicObject[] updateReciprocalRecordFromInit(QFilter idFilter) {
        Map<Long, DynamicObject> inits = new HashMap<>();
        for (DynamicObject init : QueryServiceHelper.query("gl_initacccurrent", INIT_FIELDS, new QFilter[] { idFilter })) {
            // Keyed by the linked record id; when several init rows share one key, only the last
            // one read is kept.
            inits.put(init.getLong("reciprocalrecord"), init);
        }
        if (inits.isEmpty()) {
            return null;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("gl_acccurrent", null,
                new QFilter[] { new QFilter("id", "in", inits.keySet()), new QFilter("status", "=", "0") });
        for (DynamicObject record : records) {
            // Every loaded id came from the keys of inits, so an init row is always found here.
            DynamicObject init = inits.get(record.getLong("id"));
            copyInit(init, record);
        }
        // Also null when the init rows matched but none of their records is still open.
        return records.length == 0 ? null : records;
    }

    /** The values an open record takes from its init row; its balance is its whole amount. */
    private static void copyInit(DynamicObject init, DynamicObject record) {
        record.set("assgrp", init.getLong("assgrp"));
        record.set("currency", init.getLong("currency"));
        record.set("amountfor", init.getBigDecimal("amountfor"));
        // Balance equals amount because nothing of a new or open record has been written off.
        record.set("amountbalfor", init.getBigDecimal("amountfor"));
        record.set("amount", init.getBigDecimal("amount"));
        record.set("amountbal", init.getBigDecimal("amount"));
        record.set("bizdate", init.getDate("bizdate"));
        record.set("bookeddate", init.getDate("bizdate"));
        record.set("expiredate", init.getDate("expiredate"));
        record.set("biznum", init.getString("biznum"));
        record.set("description", init.getString("description"));
    }
}
