package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * The records of one task as they stood at the scheme's booked date: the amounts in the scheme's simulate
 * map were written off after that date, so a buyer record (positive) gets them back and a write-off record
 * (negative) gives them back; the status then follows the restored balance. Each record carries the values of
 * its assist group.
 */
public class SingleReciprocalSimulateEngine implements Callable<List<ReciprocalRecord>> {

    private static final String FIELDS = "id,masterid,org,booktype,account,assgrp,currency,localcurrency,voucherid,"
            + "amount,amountbal,amountbalfor,bizdate,expiredate,description,biznum,status";

    private final ReciprocalScheme scheme;
    private final RcpTask task;

    public SingleReciprocalSimulateEngine(ReciprocalScheme scheme, RcpTask task) {
        this.scheme = scheme;
        this.task = task;
    }

    @Override
    public List<ReciprocalRecord> call() {
        Set<Long> ids = new HashSet<>();
        // A set, since an id may appear under more than one key; each record is then read once.
        task.getEntryIds().values().forEach(ids::addAll);
        List<ReciprocalRecord> records = new ArrayList<>(ids.size());
        // No ids gives an empty list without a query.
        if (ids.isEmpty()) {
            return records;
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", FIELDS,
                new QFilter[] { new QFilter("id", "in", ids) }, "account,assgrp,currency,bizdate,id")) {
            ReciprocalRecord record = new ReciprocalRecord(row);
            // The simulate map is keyed by master id, not by row id.
            SimulateRecord woAmount = scheme.getSimulateMap().get(record.getMasterId());
            if (woAmount != null) {
                // Target records give the amount back (sign -1); all others get it back (sign +1).
                // Example: a buyer balance of 40 with 60 written off later becomes 100.
                int sign = task.getTgtEntryIds().contains(record.getMasterId()) ? -1 : 1;
                BigDecimal bal = record.getAmountBal().add(woAmount.getAmount().multiply(BigDecimal.valueOf(sign)));
                record.setAmountBal(bal);
                record.setAmountBalFor(record.getAmountBalFor().add(woAmount.getAmountFor().multiply(BigDecimal.valueOf(sign))));
                // Zero is checked first, so a zero-amount record ends as '2'. The local balance
                // decides; the original-currency balance does not.
                record.setStatus(bal.signum() == 0 ? "2" : bal.compareTo(record.getAmount()) == 0 ? "0" : "1");
            }
            records.add(record);
        }
        setAssgrpVals(records);
        return records;
    }

    /** Each record's assist-dimension values (dimension to base-data id or text) from its assist group. */
    private static void setAssgrpVals(List<ReciprocalRecord> records) {
        Map<Long, Map<String, Object>> vals = new HashMap<>();
        Set<Long> groups = new HashSet<>();
        records.forEach(r -> groups.add(r.getAssgrp()));
        // Both entities fill the same map. A dimension found in both keeps the text value, because
        // it is read last.
        for (String entity : new String[] { "gl_assist_bd", "gl_assist_txt" }) {
            for (DynamicObject v : QueryServiceHelper.query(entity, "hg,asstype,assval",
                    new QFilter[] { new QFilter("hg", "in", groups) }, "asstype")) {
                vals.computeIfAbsent(v.getLong("hg"), k -> new LinkedHashMap<>()).put(v.getString("asstype"), v.get("assval"));
            }
        }
        // A record whose group has no values gets an empty map of its own.
        records.forEach(r -> r.setAssgrpVals(vals.getOrDefault(r.getAssgrp(), new LinkedHashMap<>())));
    }
}
