/*
 * Checks CashFlowItemHelper: designating and clearing cash-flow items on one voucher, the
 * voucher's main and supplementary statuses, and presetting items by account and side. It also
 * checks the rows the voucher-save path queues. Every test starts from one voucher with 500
 * debited to cash 1001 and 300 and 200 credited to revenue 6001 and receivable 1122. Writing tests
 * run calVoucherStatus, then saveData, calBal and the asynchronous balance run, in that order.
 * Their results are read back from the voucher, log, cash-flow and assist tables and from the
 * published notice. In-memory tests load the voucher and call calculateEntry or dealForEntry and
 * setCFStatus instead.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.service.GLThreadService;

class CashFlowItemHelperTest {

    /** 501 takes the account's customer (f0001) as its cash-flow assist; the account's group 77 also holds a text. */
    private static final String[] ASSIST = {"UPDATE t_gl_cashflowitem SET fisassist = '1', fassisttypeid = 9 WHERE fid = 501",
        "INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield, fvaluetype) VALUES (9, 'CUS', 'f0001', '3'), (8, 'TXT', 'f0002', '3')",
        "INSERT INTO t_gl_assist (fid, fvalue) VALUES (77, '{\"f0001\":\"C1\",\"f0002\":\"note\"}')"};

    /**
     * The local cache and the MQ stub are cleared along with the data, so items, accounts and
     * published notices from one test never reach the next.
     */
    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        LocalCacheHelper.clear();
        MQFactory.clear();
        // Entry 11 has the description " sales " with spaces, which the status test expects to
        // come back trimmed as the voucher description.
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '202501', 2025, 1)",
            "INSERT INTO t_bd_currency (fid, fnumber) VALUES (1, 'CNY')",
            "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid) "
                + "VALUES (1000, 100, 10, 1, 2025001, 2025001)",
            "INSERT INTO t_bd_accounttype (fid, faccounttype) VALUES (1, '1'), (4, '4')",
            // cash, revenue (P&L), receivable
            "INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccounttypeid, fiscash) VALUES "
                + "(1001, 1001, '1001', 7, 1, '1'), (6001, 6001, '6001', 7, 4, '0'), (1122, 1122, '1122', 7, 1, '0')",
            // 501 sales receipts (trade activity), 502 an adjusting item for the supplementary statement
            "INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fdirection, fisdealactivity) VALUES "
                + "(501, 501, 'CF01', 'i', '1'), (502, 502, 'CF90', 'i', '0')",
            "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookid, flocalcurid, fbillstatus, fnumber, fmainstatus) "
                + "VALUES (1, 100, 10, 2025001, 1000, 1, 'C', 'V001', '1')",
            "INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, fcurrencyid, flocaldebit, "
                + "flocalcredit, fentrydc, fdescription) VALUES (11, 1, 1, 100, 2025001, 1001, 1, 500, 0, '1', ' sales '), "
                + "(12, 1, 2, 100, 2025001, 6001, 1, 0, 300, '-1', 'sales'), (13, 1, 3, 100, 2025001, 1122, 1, 0, 200, '-1', 'sales')");
    }

    private static List<String> query(String sql) {
        return DB.query(DBRoute.of("gl"), sql, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // BigDecimal values lose trailing zeros, so an amount reads "500" and not
                    // "500.0000000000", and each row becomes one string of its columns split by
                    // spaces.
                    row.append(i == 1 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                out.add(row.toString());
            }
            return out;
        });
    }

    /**
     * saveData writes what calVoucherStatus gathered, and calBal queues the books it touched. The
     * latch then waits up to 20 seconds for the asynchronous gl_cashflow_log balance run, so the
     * assertions after it see the calculated rows.
     */
    private static void saveAndCalculate(List<Object[]> params, List<DynamicObject> vouchers, Set<String> books) throws Exception {
        CashFlowItemHelper.saveData(params, vouchers);
        CashFlowItemHelper.calBal(String.join(",", books));
        CountDownLatch done = new CountDownLatch(1);
        GLThreadService.ayncCallBalance("gl_cashflow_log", done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    void designatingAnItemAndClearingItLogsPostsAndRestatesTheVoucher() throws Exception {
        TestData.sql(ASSIST);
        Set<String> books = new HashSet<>();
        List<Object[]> params = new ArrayList<>();
        List<DynamicObject> vouchers = new ArrayList<>();
        // Entries 12 and 13 are given item 501 for 300 and 200, with group 77 as the entry's
        // assist; the lists and book set are filled for saveAndCalculate.
        CashFlowItemHelper.calVoucherStatus(1L, Map.of(12L, new BigDecimal(300), 13L, new BigDecimal(200)), 501L, "1",
                books, params, vouchers, true, 77L);
        saveAndCalculate(params, vouchers, books);
        // 300 + 200 covers the 500 of cash, so both entries carry item 501 and the voucher's main
        // status becomes 3.
        assertEquals(List.of("12 501 300 3", "13 501 200 3"), query("SELECT ve.fentryid, ve.fmaincfitemid, ve.fmaincfamount, "
                + "v.fmainstatus FROM t_gl_voucherentry ve JOIN t_gl_voucher v ON v.fid = ve.fid WHERE ve.fmaincfitemid <> 0 ORDER BY 1"));
        // Both entries point to one new group holding only the customer, because item 501's assist
        // type 9 names f0001 and group 77's text f0002 is left out.
        assertEquals(List.of("{\"f0001\":\"C1\"} 2"), query("SELECT a.fvalue, COUNT(*) FROM t_gl_voucherentry ve "
                + "JOIN t_gl_assist a ON a.fid = ve.fmaincfassgrpid GROUP BY a.fvalue"));
        // A single log row sums the two entries: amount 500, count 2, operation submit.
        assertEquals(List.of("1 501 1 500 2 submit 1"), query("SELECT fvoucherid, fcfitemid, fcurrencyid, famount, fcount, "
                + "foperation, fcalculated FROM t_gl_cashflow_log l JOIN t_gl_assist a ON a.fid = l.fassgrpid"));
        // The calculated row carries 500 for both the period and the year, from period 2025001 up
        // to the open end 999999999.
        assertEquals(List.of("501 2025001 999999999 500 500"), query("SELECT fcfitemid, fperiodid, fendperiodid, famount, fyearamount "
                + "FROM t_gl_cashflow WHERE fassgrpid <> 0"));
        // The first published message is the notice for the designation of voucher 1.
        NoticeQueueParam notice = (NoticeQueueParam) MQFactory.getPublished().get(0)[2];
        assertEquals("designate_cf " + Set.of(1L), notice.getType() + " " + notice.getVoucherIds());

        params.clear();
        vouchers.clear();
        // The list form clears items on entries 12 and 13 and reuses the same lists after they
        // were emptied above.
        CashFlowItemHelper.calVoucherStatus(1L, List.of(12L, 13L), "1", books, params, vouchers);
        saveAndCalculate(params, vouchers, books);
        assertEquals(List.of("1"), query("SELECT fmainstatus FROM t_gl_voucher"));
        assertEquals(List.of("0"), query("SELECT COUNT(*) FROM t_gl_voucherentry WHERE fmaincfitemid <> 0"));
        // Clearing writes an offsetting log of -500 over -2 entries, the negation of the submit
        // row.
        assertEquals(List.of("-500 -2"), query("SELECT famount, fcount FROM t_gl_cashflow_log WHERE famount < 0"));
        // the offsetting log nets the row to zero, and the calculation drops a row that holds nothing
        assertEquals(List.of(), query("SELECT fcfitemid, famount, fyearamount FROM t_gl_cashflow"));
    }

    @Test
    void presettingAnItemWithoutAGroupTakesTheCashFlowAssistFromTheEntrysAccountGroup() throws Exception {
        TestData.sql(ASSIST);
        TestData.sql("UPDATE t_gl_voucherentry SET fassgrpid = 77 WHERE fentryid = 12");
        List<DynamicObject> vouchers = new ArrayList<>();
        // No group is passed, so the entry's own group 77 supplies the cash-flow assist; the item,
        // its assist-type map and the loaded voucher are passed in.
        CashFlowItemHelper.calVoucherStatusV1(1L, Map.of(12L, new BigDecimal(300)), "1", new HashSet<>(), new ArrayList<>(), vouchers,
                Map.of(501L, BusinessDataServiceHelper.loadSingle(501L, "gl_cashflowitem")), Map.of(), 501L, null,
                Map.of(1L, BusinessDataServiceHelper.loadSingle(1L, "gl_voucher")));
        // Index 1 is entry 12, the second entry by seq.
        long group = vouchers.get(0).getDynamicObjectCollection("entries").get(1).getLong("maincfassgrp_id");
        assertEquals(List.of("{\"f0001\":\"C1\"}"), query("SELECT fvalue FROM t_gl_assist WHERE fid = " + group));
    }

    private static String status(DynamicObject v) {
        // Runs calculateEntry on the voucher and returns its main status followed by its
        // supplementary status.
        CashFlowItemHelper.calculateEntry(v);
        return v.getString("mainstatus") + v.getString("suppstatus");
    }

    private static void designate(DynamicObject entry, String item, long itemId, int amount) {
        // item is "main" or "supp", which selects the maincfitem/maincfamount or
        // suppcfitem/suppcfamount fields.
        entry.set(item + "cfitem", BusinessDataServiceHelper.loadSingle(itemId, "gl_cashflowitem"));
        entry.set(item + "cfamount", amount);
    }

    @Test
    void statusFollowsHowMuchOfTheCashIsDesignated() {
        DynamicObject v = BusinessDataServiceHelper.loadSingle(1L, "gl_voucher");
        List<DynamicObject> e = v.getDynamicObjectCollection("entries");
        // Nothing is designated yet: main status 1, supplementary 0.
        assertEquals("10", status(v));
        assertEquals("sales", v.getString("vdescription"));
        assertEquals(0, new BigDecimal(500).compareTo(v.getBigDecimal("debitlocamount")));
        designate(e.get(1), "main", 501, 300);
        // 300 of the 500 cash is designated, so the main status becomes 2.
        assertEquals("20", status(v));
        // a trade item on the receivable calls for the supplementary statement: 500 received less 300 profit
        designate(e.get(2), "main", 501, 200);
        assertEquals("31", status(v));
        // 150 of the 200 called for leaves the supplementary statement at 2; the full 200 on the
        // next step moves it to 3.
        designate(e.get(2), "supp", 502, 150);
        assertEquals("32", status(v));
        designate(e.get(2), "supp", 502, 200);
        assertEquals("33", status(v));
        // With source type "1" both statuses are expected to be 0 whatever is designated.
        v.set("sourcetype", "1");
        assertEquals("00", status(v));
    }

    @Test
    void withoutCashOrProfitOnlyTheSupplementaryItemsCount() throws Exception {
        // Entry 11 and entry 12 both move to receivable 1122, 500 debit against 500 credit, and
        // entry 13 goes, so the voucher has no cash and no P&L line.
        TestData.sql("UPDATE t_gl_voucherentry SET faccountid = 1122 WHERE fentryid = 11",
            "UPDATE t_gl_voucherentry SET faccountid = 1122, flocalcredit = 500 WHERE fentryid = 12", "DELETE FROM t_gl_voucherentry WHERE fentryid = 13");
        DynamicObject v = BusinessDataServiceHelper.loadSingle(1L, "gl_voucher");
        List<DynamicObject> e = v.getDynamicObjectCollection("entries");
        // The main status stays 0; the supplementary status moves from a to b after one item of
        // -500 and to c once the two items add up to zero.
        assertEquals("0a", status(v));
        designate(e.get(0), "supp", 502, -500);
        assertEquals("0b", status(v));
        designate(e.get(1), "supp", 502, 500);
        assertEquals("0c", status(v));
    }

    @Test
    void designCFPresetsTheItemsOfTheAccountAndSide() throws Exception {
        // Presets: revenue credit and receivable credit to 501, receivable debit to 502. The
        // receivable entry is a credit, so 502 is never used.
        TestData.sql("INSERT INTO t_gl_presetcashflowitem (fid, forgid, faccountid, fdc, fitemtype, fcfitemid) VALUES "
                + "(1, 100, 6001, '-1', '1', 501), (2, 100, 1122, '-1', '1', 501), (3, 100, 1122, '1', '1', 502)");
        DynamicObject v = BusinessDataServiceHelper.loadSingle(1L, "gl_voucher");
        CashFlowItemHelper.designCF(v);
        List<DynamicObject> e = v.getDynamicObjectCollection("entries");
        // Cash entry 11 has no preset and keeps 0; entries 12 and 13 get 501. Entry 13's amount is
        // its 200 credit, giving the same "31" as a full manual designation.
        assertEquals("0 501 501", e.get(0).getLong("maincfitem_id") + " " + e.get(1).getLong("maincfitem_id") + " "
                + e.get(2).getLong("maincfitem_id"));
        assertEquals(0, new BigDecimal(200).compareTo(e.get(2).getBigDecimal("maincfamount")));
        assertEquals("31", status(v));
    }

    private static DataSet entryRows() {
        // One row per entry in seq order, with the account, assist and item columns that
        // dealForEntry reads.
        return QueryServiceHelper.queryDataSet("test", "gl_voucher", "org, mainstatus, suppstatus, entries.id entryid, "
                + "entries.account, entries.account.accounttype, entries.account.iscash, entries.account.isbank, "
                + "entries.account.iscashequivalent, entries.assgrp, entries.assgrp.value, entries.maincfitem, entries.maincfamount, "
                + "entries.maincfassgrp, entries.suppcfitem, entries.suppcfamount, entries.debitlocal, entries.creditlocal", null, "entries.seq");
    }

    @Test
    void theThreeArgumentFormQueuesThePresetItemOfAnUnassignedEntry() throws Exception {
        TestData.sql("INSERT INTO t_gl_presetcashflowitem (fid, forgid, faccountid, fdc, fitemtype, fcfitemid) VALUES (1, 100, 6001, '-1', '1', 501)");
        List<Object[]> entryParams = new ArrayList<>();
        VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
        for (Row row : entryRows()) {
            CashFlowItemHelper.dealForEntry(cp, row, entryParams);
        }
        // Only revenue entry 12 has a preset, giving one row of item, amount, supplementary item
        // and amount, group and entry id. The replace strips the ten-digit scale of the amounts'
        // text.
        assertEquals("[[501, 300, 0, 0, 0, 12]]", entryParams.stream().map(List::of).toList().toString().replace(".0000000000", ""));
    }

    @Test
    void voucherSaveRowsGetPresetItemsWithTheirAssistAndTheStatusOfWhatIsSet() throws Exception {
        TestData.sql(ASSIST);
        // Entry 12 gets group 77, the org turns on autosetcfassgrp, and revenue and receivable
        // credits are preset to 501.
        TestData.sql("UPDATE t_gl_voucherentry SET fassgrpid = 77 WHERE fentryid = 12",
            "INSERT INTO t_bas_sysparam (fappid, forgid, fkey, fvalue) VALUES ('gl', 100, 'autosetcfassgrp', 'true')",
            "INSERT INTO t_gl_presetcashflowitem (fid, forgid, faccountid, fdc, fitemtype, fcfitemid) VALUES "
                + "(1, 100, 6001, '-1', '1', 501), (2, 100, 1122, '-1', '1', 501)");
        VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
        List<Object[]> entryParams = new ArrayList<>();
        CashFLowItemFlexValueGetter getter = new CashFLowItemFlexValueGetter();
        for (Row row : entryRows()) {
            // The getter lets each row derive a cash-flow assist group from the entry's group,
            // while cp gathers the amounts that setCFStatus reads afterwards.
            CashFlowItemHelper.dealForEntry(cp, row, entryParams, getter);
        }
        // item, amount, supplementary item and amount, cash-flow assist group (the account's customer), entry
        String group = query("SELECT fid FROM t_gl_assist WHERE fvalue = '{\"f0001\":\"C1\"}'").get(0);
        assertEquals("[501, 300, 0, 0, " + group + ", 12] [501, 200, 0, 0, 0, 13]", entryParams.stream()
                .map(p -> List.of(p).toString().replace(".0000000000", "")).reduce((a, b) -> a + " " + b).get());
        Object[] status = {null, null};
        // setCFStatus fills the two-element array from what cp gathered, so it must run after
        // every row has been passed to dealForEntry.
        CashFlowItemHelper.setCFStatus(status, cp);
        // all 500 of cash is designated, and the trade item on the receivable leaves 200 to the supplementary statement
        assertEquals("[3, 1]", List.of(status).toString());
    }
}
