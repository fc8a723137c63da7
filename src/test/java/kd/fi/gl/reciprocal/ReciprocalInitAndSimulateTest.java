/*
 * Runs the reciprocal end-init producer and the simulation engine, then checks the rows they write
 * or return. endInit builds one gl_reciprocalinit row for account 1122 in period 2025001 and wraps
 * it with the book of org 100 and book type 10. It then starts the producer on a queue bounded at
 * four items. Tests read t_gl_acccurrent and the init state table through rows. The latch test
 * runs the producer on a background thread, and the simulation test builds a ReciprocalScheme by
 * hand and collects the open balances the engine reports.
 */
package kd.fi.gl.reciprocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.reciprocal.producer.ReciprocalInitParam;
import kd.fi.gl.reciprocal.producer.ReciprocalInitProducer;
import kd.fi.gl.reciprocal.simulate.ReciprocalSimulateEngine;

class ReciprocalInitAndSimulateTest {

    @BeforeEach
    void reset() {
        TestData.reset();
    }

    /**
     * Joins each row's columns with colons and cuts BigDecimal values to int, so -200.00 prints as
     * -200. Row order comes only from the SQL.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.of("gl"), sql, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.append(i > 1 ? ":" : "").append(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).intValue() : v);
                }
                out.add(row.toString());
            }
            return out;
        });
    }

    private static List<String> endInit() throws Exception {
        DynamicObject row = new DynamicObject(new DynamicObjectType("gl_reciprocalinit"));
        row.set("account", BusinessDataServiceHelper.loadSingle(1122L, "bd_accountview"));
        row.set("period", 2025001L);
        ReciprocalInitParam param = new ReciprocalInitParam(AccSysUtil.getBookFromAccSys(100, 10), List.of(row));
        // The stop flag starts false. The tests expect the returned list to be empty when the run
        // succeeds.
        return new ReciprocalInitProducer(new LinkedBlockingQueue<>(4), "endinit", new AtomicBoolean(), param).start(2);
    }

    /**
     * Orders by famount so results compare regardless of insertion order. The columns are period,
     * account, amount, balance, status and voucher entry.
     */
    private static final String RECORDS = "select fperiodid, faccountid, famount, famountbal, fstatus, fvchentryid from t_gl_acccurrent order by famount";

    @Test
    void endInitTurnsInitRowsAndLaterVouchersIntoRecordsAndSavesTheState() throws Exception {
        TestData.load("examples/reciprocal-init.sql");
        assertTrue(endInit().isEmpty());
        // Init rows become records with period 0 and entry 0, while voucher rows keep their period
        // and entry id. Each new record's balance equals its amount and its status is 0.
        assertEquals(List.of("2025002:1122:-200:-200:0:31", "0:1122:-100:-100:0:0", "0:1122:300:300:0:0", "2025001:1122:500:500:0:11"),
                rows(RECORDS));
        // One state row for the book, account table and account marks 2025001 as end-initialised.
        assertEquals(List.of("100:10:7:1122:2025001:1:1"), rows("select forgid, fbooktypeid, faccounttableid, faccountid, "
                + "fendinitperiod, fisendinit, fmodifierid from t_gl_reci_init_state"));
        // No init row is left without a link to its record.
        assertEquals(0, rows("select fid from t_gl_initacccurrent where freciprocalrecordid = 0").size());
    }

    @Test
    void rerunUpdatesChangedInitRowsAndAddsOnlyWhatIsNew() throws Exception {
        TestData.load("examples/reciprocal-init.sql");
        endInit();
        // Moves fmodifydate a day ahead so init row 71 reads as changed after the first run. Also
        // adds init row 73 and a record 91 that already exists in t_gl_acccurrent.
        TestData.sql("UPDATE t_gl_initacccurrent SET famount = 350, fmodifydate = DATEADD('DAY', 1, CURRENT_TIMESTAMP) WHERE fid = 71",
                "INSERT INTO t_gl_initacccurrent (fid, forgid, fbooktypeid, faccountid, fcurrencyid, famount) VALUES (73, 100, 10, 1122, 1, 25)",
                "INSERT INTO t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, faccountid, famount) VALUES (91, 100, 10, 2024012, 1122, 40)");
        assertTrue(endInit().isEmpty());
        // Row 71's record is now 350 instead of 300, row 73 adds a record of 25, and record 91 is
        // left as inserted. No earlier record is duplicated.
        assertEquals(List.of("2025002:1122:-200:-200:0:31", "0:1122:-100:-100:0:0", "0:1122:25:25:0:0", "2024012:1122:40:0:0:0",
                "0:1122:350:350:0:0", "2025001:1122:500:500:0:11"), rows(RECORDS));
        // The rerun keeps a single state row rather than adding a second one.
        assertEquals(1, rows("select fid from t_gl_reci_init_state").size());
    }

    @Test
    void theFinishLatchOpensWhenTheLastTaskToEndHasEnded() throws Exception {
        // a long task of 500 vouchers on 1122, then a short one on 2202 that ends first
        TestData.load("examples/reciprocal-init.sql");
        // Adds 498 vouchers in 2025002 with one entry each, all on 1122 except the last, which is
        // on 2202.
        TestData.sql("INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccheck) VALUES (2202, 2202, '2202', 7, '1')",
                "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, flocalcurid) "
                        + "SELECT r.id + 10, 100, 10, 2025002, 'C', 1 FROM SYSTEM_RANGE(1, 498) r(id)",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, fcurrencyid, flocaldebit) "
                        + "SELECT r.id + 100, r.id + 10, 1, 100, 2025002, CASE WHEN r.id = 498 THEN 2202 ELSE 1122 END, 1, 1 "
                        + "FROM SYSTEM_RANGE(1, 498) r(id)");
        List<DynamicObject> rows = new ArrayList<>();
        for (long account : new long[] { 1122L, 2202L }) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("gl_reciprocalinit"));
            row.set("account", BusinessDataServiceHelper.loadSingle(account, "bd_accountview"));
            row.set("period", 2025001L);
            rows.add(row);
        }
        ReciprocalInitProducer producer = new ReciprocalInitProducer(new LinkedBlockingQueue<>(4), "endinit", new AtomicBoolean(),
                new ReciprocalInitParam(AccSysUtil.getBookFromAccSys(100, 10), rows));
        Thread run = TestData.startInBackground(producer);
        // The latch must open within 60 seconds. Waiting on it rather than on the thread checks
        // that the consumer signals only after its last running task ends.
        assertTrue(producer.getConsumer().getFinishLatch().await(60, TimeUnit.SECONDS));
        // The count is read after the latch opens, so it covers every item handled across both
        // accounts.
        assertEquals(500, producer.getConsumer().getTotalHandleItemCnt().get());
        // join waits for the producer thread so that it does not outlive the test.
        run.join();
    }

    @Test
    void simulationGivesTheOpenItemsAtTheSchemeDateUndoingLaterWriteOffs() throws Exception {
        // Nine records on 1122 are linked through the reciprocal log. Records booked after the
        // scheme date drop out, and write-offs made by such records are undone on their partners.
        TestData.sql("INSERT INTO t_bd_period (fid, fperiodtypeid, fbegindate, fenddate) VALUES (2025001, 1, '2025-01-01', '2025-01-31'), "
                + "(2025002, 1, '2025-02-01', '2025-02-28'), (2025003, 1, '2025-03-01', '2025-03-31')",
                "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, faccounttableid) VALUES (1000, 100, 10, 1, 7)",
                "INSERT INTO t_gl_acccurrent (fid, fmasterid, fperiodid, fbookeddate, famount, famountbal, fstatus) VALUES "
                        + "(1, 1, 2025001, '2025-01-10', 1000, 0, '2'), (2, 2, 2025001, '2025-01-20', -600, 0, '2'), "
                        + "(3, 3, 2025003, '2025-03-05', -400, 0, '2'), (4, 4, 2025002, '2025-02-01', 500, 200, '1'), "
                        + "(5, 5, 2025003, '2025-03-10', -300, 0, '2'), (6, 6, 2025002, '2025-02-10', 70, 70, '0'), "
                        + "(7, 7, 0, '2024-12-31', 50, 50, '0'), (8, 8, 2025002, '2025-02-05', -90, 0, '2'), "
                        + "(9, 9, 2025003, '2025-03-01', 90, 0, '2')",
                "UPDATE t_gl_acccurrent SET forgid = 100, fbooktypeid = 10, facctableid = 7, faccountid = 1122, fcurrencyid = 1, "
                        + "feffectivedate = '2000-01-01', funeffectivedate = '2999-12-31'",
                "INSERT INTO t_gl_reciprocal_log (fid, forgid, fbooktypeid, faccountid, fbuyerentryid, fwriteoffentryid, famount) VALUES "
                        + "(1, 100, 10, 1122, 1, 2, 600), (2, 100, 10, 1122, 1, 3, 400), (3, 100, 10, 1122, 4, 5, 300), "
                        + "(4, 100, 10, 1122, 9, 8, 90)",
                "UPDATE t_gl_acccurrent SET fassgrpid = 5 WHERE fid = 4",
                "INSERT INTO t_gl_assist_txt (fid, fhg, fasstype, fassval) VALUES (1, 5, 'f0001', 'A-Co')");
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setChildOrgs(java.util.Set.of(100L));
        scheme.setBookType(10L);
        scheme.setAccountTableId(7L);
        scheme.setPeriodType(1L);
        // GregorianCalendar months start at 0, so month 1 is February and the date is 2025-02-15.
        scheme.setBookedDate(new GregorianCalendar(2025, 1, 15).getTime());
        Map<Long, Integer> open = new TreeMap<>();
        for (Row row : new ReciprocalSimulateEngine(List.of(scheme)).run()) {
            open.put(row.getLong("id"), row.getBigDecimal("amountbal").intValue());
            // Only record 4 has assist group 5, whose text row fills assval; every other row
            // reports an empty object.
            assertEquals(row.getLong("id") == 4 ? "{\"f0001\":\"A-Co\"}" : "{}", row.getString("assval"));
        }
        // Record 1 keeps the 600 written off by record 2, booked in January, and gets back the 400
        // taken by record 3. Records 4 and 8 get back what records 5 and 9, booked in March, took
        // from them. Record 2 stays closed, and records 3, 5 and 9 are booked after the date.
        assertEquals(Map.of(1L, 400, 4L, 500, 6L, 70, 7L, 50, 8L, -90), open);
    }
}
