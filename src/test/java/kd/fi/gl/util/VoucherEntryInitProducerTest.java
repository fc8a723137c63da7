/*
 * Checks the producer that copies each voucher's org and period onto its entries. Work is split
 * into tasks of a set count of voucher ids, and a consumer writes the entries. The system
 * properties fi.gl.voucher.entryredundant.taskidcnt and initstartid control the task size and the
 * starting voucher. Every test reloads examples/entries.sql, and the properties are cleared after
 * each test. Results are read through the producer's task count, the consumer's handled-item count
 * and finish latch, and the entry rows.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.TestData;

class VoucherEntryInitProducerTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/entries.sql");
    }

    @AfterEach
    void clear() {
        // The producer reads these system properties, so clearing them keeps one test's task size
        // or start id out of the next.
        System.clearProperty("fi.gl.voucher.entryredundant.initstartid");
        System.clearProperty("fi.gl.voucher.entryredundant.taskidcnt");
    }

    private static VoucherEntryInitProducer producer() {
        // A queue of capacity 2 forces the producer to wait for the consumer when tasks pile up.
        return new VoucherEntryInitProducer(new LinkedBlockingQueue<>(2), "entryinit", new AtomicBoolean());
    }

    private static List<String> entries() {
        // Each entry reads as "entryid:orgid:periodid", ordered by entry id.
        return DB.query(DBRoute.of("gl"), "select fentryid, forgid, fperiodid from t_gl_voucherentry order by fentryid", rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getLong(3));
            }
            return rows;
        });
    }

    @Test
    void fillsEntryOrgAndPeriodFromVouchersInBatches() throws Exception {
        // With 2 ids per task the three vouchers give 2 tasks, and all 5 entries are handled.
        System.setProperty("fi.gl.voucher.entryredundant.taskidcnt", "2");
        VoucherEntryInitProducer producer = producer();
        assertTrue(producer.start(2).isEmpty());
        assertEquals(2, producer.getProduceTaskCnt().get());
        assertEquals(5, producer.getConsumer().getTotalHandleItemCnt().get());
        assertEquals(List.of("11:100:2025001", "12:100:2025001", "21:100:2025002", "22:100:2025002", "31:200:2025002"), entries());
    }

    @Test
    void resumesAfterTheStartIdAndEndsWithoutTasksWhenNoVoucherIsLeft() throws Exception {
        // Starting after voucher 2 only voucher 3's entry 31 is written. Entries 11 to 22 keep the
        // values already in the example data.
        System.setProperty("fi.gl.voucher.entryredundant.initstartid", "2");
        producer().start(2);
        assertEquals(List.of("11:0:0", "12:0:0", "21:100:0", "22:0:2025002", "31:200:2025002"), entries());

        // With start id 3 no voucher is left, so the producer ends with 0 tasks.
        System.setProperty("fi.gl.voucher.entryredundant.initstartid", "3");
        VoucherEntryInitProducer producer = producer();
        assertTrue(producer.start(2).isEmpty());
        assertEquals(0, producer.getProduceTaskCnt().get());
    }

    @Test
    void theFinishLatchOpensWhenTheLastTaskToEndHasEnded() throws Exception {
        // a long first task of 2000 vouchers, then a short one of the other 3 that ends first
        TestData.sql("INSERT INTO t_gl_voucher (fid, forgid, fperiodid) SELECT r.id + 10, 300, 2025003 FROM SYSTEM_RANGE(1, 2000) r(id)",
            "INSERT INTO t_gl_voucherentry (fentryid, fid) SELECT r.id + 100, r.id + 10 FROM SYSTEM_RANGE(1, 2000) r(id)");
        System.setProperty("fi.gl.voucher.entryredundant.taskidcnt", "2000");
        VoucherEntryInitProducer producer = producer();
        // Running the producer on a background thread lets the test wait on the consumer's latch
        // at the same time.
        Thread run = TestData.startInBackground(producer);
        assertTrue(producer.getConsumer().getFinishLatch().await(60, TimeUnit.SECONDS));
        // 2005 is the 2000 added entries plus the 5 from the example data. The join keeps the
        // thread from outliving the test.
        assertEquals(2005, producer.getConsumer().getTotalHandleItemCnt().get());
        run.join();
    }
}
