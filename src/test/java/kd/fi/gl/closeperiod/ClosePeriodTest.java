/*
 * Tests the period-close checks and the anti-close guard of the general ledger, together with
 * ClosePeriodUtils helpers for period comparison, calendar mapping and the close detail's
 * drill-down forms. Data comes from a close script reloaded before each test, and several tests
 * change it with SQL before calling a check. The check helper builds the context the way the
 * platform does. RecordingFormView and the recording log service capture what the code opens or
 * files, so the tests assert on those.
 */
package kd.fi.gl.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.form.RecordingFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.closeperiod.plugin.AccountTableRefCloseChecker;
import kd.fi.gl.closeperiod.plugin.BizSystemCloseChecker;
import kd.fi.gl.closeperiod.plugin.InitializeCashFlowCloseChecker;
import kd.fi.gl.exception.GLException;

class ClosePeriodTest {

    /**
     * The message that both the anti-close guard and the close-home validation return when a
     * linked GL book has closed the period.
     */
    private static final String BLOCKED = "存在关联总账账簿当期已结账，业务系统不允许反结账";

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/close.sql");
    }

    /** Runs a close check the way the platform does: a context of the org, book type 10 and the period's dates. */
    private static CheckResult check(IClosePeriodCheckPlugin plugin, long org, long period) throws Throwable {
        DynamicObject p = ClosePeriodUtils.getPeriod(period, "begindate,enddate");
        // The book type is passed as the string "10", and the dates come from the period's own
        // row.
        return plugin.execute(new CheckContext(org, "10", period, p.getDate("begindate"), p.getDate("enddate")));
    }

    @Test
    void bizSystemCheckFailsWhileLinkedBooksAreStillInThePeriod() throws Throwable {
        assertTrue(check(new BizSystemCloseChecker(), 100, 2025002).getIsSuccess());
        // Linked books still open in 2025003 make that period fail with five messages, while
        // 2025002 and 2025013 pass.
        CheckResult r = check(new BizSystemCloseChecker(), 100, 2025003);
        assertFalse(r.getIsSuccess());
        assertEquals(5, r.getMessages().size());
        assertTrue(check(new BizSystemCloseChecker(), 100, 2025013).getIsSuccess());
    }

    @Test
    void bizSystemCheckIgnoresBooksNotStartedOrOnAnotherCalendar() throws Throwable {
        // A current period of 0, an unfinished initialisation and a different period type each
        // take one linked book out of the check. Two messages remain, for the inventory-accounting
        // book and the cashier fund org.
        TestData.sql("UPDATE t_ar_init SET fcurperiodid = 0", "UPDATE t_ap_init SET fisfinishinit = '0'",
                "UPDATE t_fa_assetbook SET fperiodtypeid = 2");
        assertEquals(List.of("总账账簿关联存货核算账簿当前期间未结账。", "总账账簿关联出纳资金组织当前期间未结账。"),
                check(new BizSystemCloseChecker(), 100, 2025003).getMessages());
    }

    @Test
    void accountTableCheckFailsUntilTheOrgEnabledTheVersionChange() throws Throwable {
        CheckResult r = check(new AccountTableRefCloseChecker(), 100, 2025013);
        assertFalse(r.getIsSuccess());
        // Org 100 has not enabled the account-table version change in 2025013, while org 200 has,
        // and 2025002 is not affected.
        assertEquals(List.of("当期存在科目表版本化未启用。"), r.getMessages());
        assertTrue(check(new AccountTableRefCloseChecker(), 200, 2025013).getIsSuccess());
        assertTrue(check(new AccountTableRefCloseChecker(), 100, 2025002).getIsSuccess());
    }

    @Test
    void accountTableCheckWithoutVersionInThePeriodTakesChangesOfTheTableThenInForce() throws Throwable {
        // The version change moves to 2026001, so table 11 is in force in 2025013 and a change of it dated
        // in the period (812) must be enabled by org 200 too.
        TestData.sql("UPDATE t_gl_book_version SET fenableperiodid = 2026001",
                "INSERT INTO t_bd_accounttableref (fid, fmasterid, foldacttableid, fnewacttableid, fenabledate) VALUES (812, 812, 11, 13, '2025-12-15')");
        // Change 812 from table 11 to table 13 falls inside 2025013, so org 200 fails until record
        // 823 marks it enabled with status C.
        assertFalse(check(new AccountTableRefCloseChecker(), 200, 2025013).getIsSuccess());
        TestData.sql("INSERT INTO t_bd_accttabref_record (fid, forgid, faccountrefid, fenablestatus) VALUES (823, 200, 812, 'C')");
        assertTrue(check(new AccountTableRefCloseChecker(), 200, 2025013).getIsSuccess());
    }

    @Test
    void cashFlowInitCheckFinishesTheInitInPeriodOneAndFailsLaterWithoutIt() throws Throwable {
        // The cash-flow initialisation has not ended, so 2025002 fails. Running the check for
        // period 1 ends the initialisation and reports success instead.
        CheckResult r = check(new InitializeCashFlowCloseChecker(), 100, 2025002);
        assertFalse(r.getIsSuccess());
        assertEquals(List.of("现金流量需执行结束初始化"), r.getMessages());
        r = check(new InitializeCashFlowCloseChecker(), 100, 2025001);
        assertTrue(r.getIsSuccess());
        assertEquals(List.of("现金流量结束初始化"), r.getMessages());
        // The check in 2025001 wrote the book's cash-flow start period and its
        // end-of-initialisation flag, which lets 2025002 pass afterwards.
        DynamicObject book = ClosePeriodUtils.getAccountBook(100L, 10L, "cashinitperiod,isendinitcashflow");
        assertEquals(2025001L, book.getLong("cashinitperiod_id"));
        assertTrue(book.getBoolean("isendinitcashflow"));
        assertTrue(check(new InitializeCashFlowCloseChecker(), 100, 2025002).getIsSuccess());
    }

    @Test
    void checksStopOnAMissingBook() {
        // Org 300 has no book, and the two checkers fail with different exception types.
        assertThrows(GLException.class, () -> check(new AccountTableRefCloseChecker(), 300, 2025013));
        assertThrows(KDBizException.class, () -> check(new InitializeCashFlowCloseChecker(), 300, 2025001));
    }

    @Test
    void antiCloseGuardBlocksWhileALinkedGlBookHasClosedAndNotReopenedThePeriod() throws Exception {
        GlCloseStateAntiCloseChecker guard = GlCloseStateAntiCloseChecker.instance;
        // enable holds for org 100 with app fa and book type 10, but not for org 200.
        assertTrue(guard.enable("fa", "10", 100L));
        assertFalse(guard.enable("fa", "10", 200L));
        AnitCloseCheckResult r = guard.check("fa_assetbook", "fa", null, 100, null, 2025002);
        assertFalse(r.isSuccess());
        assertEquals(BLOCKED, r.getResultMessage());
        // The block follows the period rather than the subsystem: AP is blocked in 2025002 as
        // well, and 2025003 is not blocked.
        assertFalse(guard.check("ap_init", "ap", null, 100, null, 2025002).isSuccess());
        assertTrue(guard.check("fa_assetbook", "fa", null, 100, null, 2025003).isSuccess());
        // An opened-period row records that 2025002 was reopened, which lifts the block.
        TestData.sql("INSERT INTO t_gl_openedperiod (fid, forgid, fbooktypeid, fperiodid) VALUES (1, 100, 10, 2025002)");
        assertTrue(guard.check("fa_assetbook", "fa", null, 100, null, 2025002).isSuccess());
    }

    @Test
    void closeHomeAntiCloseValidationReportsEachBlockingChecker() throws Exception {
        // Each blocking checker adds a line made of the org name, a full-width colon and the
        // message, ending in a newline. An org without a book gets the book-missing message
        // instead.
        assertEquals("组织Org100：" + BLOCKED + "\n", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "ar", "ar_init", 100L, "Org100", "booktype", 10L, 2025001L));
        assertEquals("组织Org300对应的账簿不存在", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "ar", "ar_init", 300L, "Org300", "booktype", 10L, 2025001L));
        // With every check item switched off no checker runs, and the result is an empty string.
        TestData.sql("UPDATE t_fcm_checkitem SET fiseffective = '0'");
        assertEquals("", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "ar", "ar_init", 100L, "Org100", "booktype", 10L, 2025001L));
        // getCheckItemEnable for gl also reports false once the items are off.
        assertFalse(ClosePeriodUtils.getCheckItemEnable("gl", "10", 100L, ""));
    }

    @Test
    void closeHomeFixedAssetValidationTakesTheAssetBooksOfTheAskedType() throws Exception {
        // asset book 301 (type 10) is linked to the GL book that closed 2025002; 302 (type 20) is linked to none
        TestData.sql("UPDATE t_fa_assetbook SET fbooktypeid = 10",
                "INSERT INTO t_fa_assetbook (fid, forgid, fbooktypeid, fcurperiodid) VALUES (302, 100, 20, 2025003)");
        assertEquals("组织Org100：" + BLOCKED + "\n", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "fa", "fa_assetbook", 100L, "Org100", "booktype", 10L, 2025002L));
        // Book type 20 matches only asset book 302, which no GL book links to, so nothing blocks.
        assertEquals("", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "fa", "fa_assetbook", 100L, "Org100", "booktype", 20L, 2025002L));
    }

    @Test
    void closeHomeValidationWithoutABookTypeChecksAllBooksOfTheOrg() throws Exception {
        // the org's check item for all its books carries no sub app
        TestData.sql("INSERT INTO t_fcm_checkitem (fid, fappid, fsubbizappid, forgid, fnumber, fiseffective) VALUES "
                + "(902, 'gl', NULL, 100, 'BizSystemCloseStatus', '1')");
        // A null book-type field and a null id make the check cover all of the org's books through
        // item 902.
        assertEquals("组织Org100：" + BLOCKED + "\n", ClosePeriodUtils.antiCloseValidateOnGlClosePeriodHome(
                "fa", "fa_assetbook", 100L, "Org100", null, null, 2025002L));
    }

    @Test
    void jumpWithoutFilterOpensTheListUnfiltered() {
        RecordingFormView view = new RecordingFormView(null);
        // A null filter and a blank filter both open the plain list.
        ClosePeriodUtils.createJumpInterfaceOnCloseDetail("gl_voucher", null, view);
        ClosePeriodUtils.createJumpInterfaceOnCloseDetail("gl_voucher", " ", view);
        assertEquals(2, view.shownForms.size());
        assertEquals("gl_voucher", ((ListShowParameter) view.shownForms.get(1)).getBillFormId());
        // An empty PK list means the list is not limited to any voucher.
        assertEquals(List.of(), ((ListShowParameter) view.shownForms.get(1)).getLinkQueryPkIds());
    }

    @Test
    void comparePeriodOrdersByYearAndNumberWithTheAdjustmentPeriodLast() throws Exception {
        TestData.sql("INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fisadjustperiod, fperiodtypeid) VALUES"
                + " (2024012, 2024, 12, '0', 1), (2024013, 2024, 12, '1', 1)");
        // Years compare first, then period numbers. 2024013 shares number 12 with 2024012 but is
        // the adjustment period, so it sorts after it.
        assertEquals(-1, ClosePeriodUtils.comparePeriod(2024012L, 2025001L));
        assertEquals(1, ClosePeriodUtils.comparePeriod(2025003L, 2025001L));
        assertEquals(1, ClosePeriodUtils.comparePeriod(2024013L, 2024012L));
        assertEquals(-1, ClosePeriodUtils.comparePeriod(2024012L, 2024013L));
        assertEquals(-1, ClosePeriodUtils.comparePeriod(1L, 2024012L));
        // A period counts as reopened only once an opened-period row exists for it.
        assertFalse(ClosePeriodUtils.isHistoryOpenedPeriod(100L, 10L, 2025002L));
        TestData.sql("INSERT INTO t_gl_openedperiod (fid, forgid, fbooktypeid, fperiodid) VALUES (1, 100, 10, 2025002)");
        assertTrue(ClosePeriodUtils.isHistoryOpenedPeriod(100L, 10L, 2025002L));
    }

    @Test
    void periodsOfAnotherCalendarMapToTheBooksOwnPeriodOrTheOneBefore() throws Exception {
        // periods of another calendar (period type 7)
        TestData.sql("INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fisadjustperiod, fperiodtypeid) VALUES"
                + " (7025003, 2025, 3, '0', 7), (7025013, 2025, 13, '1', 7), (7025004, 2025, 4, '0', 7)");
        // Type 7 periods map by year and number to the book's own periods: number 3 gives 2025003,
        // and adjustment period 13 gives 2025013.
        assertEquals(2025003L, ClosePeriodUtils.getSelfPeriodIdByPeriodId(7025003L, 10L, 100L));
        assertEquals(2025013L, ClosePeriodUtils.getSelfPeriodIdByPeriodId(7025013L, 10L, 100L));
        // 7025004 finds no own period for the book, and org 300 has no book, so both give 0.
        assertEquals(0L, ClosePeriodUtils.getSelfPeriodIdByPeriodId(7025004L, 10L, 100L));
        assertEquals(0L, ClosePeriodUtils.getSelfPeriodIdByPeriodId(7025003L, 10L, 300L));
        // The previous own period of 2025003 is 2025002, and that of the adjustment period 2025013
        // is 2025003.
        assertEquals(2025002L, ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(7025003L, 10L, 100L));
        assertEquals(2025003L, ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(7025013L, 10L, 100L));
    }

    @Test
    void closeDetailDrillDownsRecordWhatTheyOpenAndTheAutoCloseLogIsFiled() throws Exception {
        TestData.sql("INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid) VALUES (1, 100, 10, 2025002), (2, 100, 10, 2025001)");
        RecordingFormView view = new RecordingFormView(null);
        // The gap list opens for org 100 in 2025002, and its JSON parameter carries book type 10,
        // the org and the period with checked set to true.
        ClosePeriodUtils.createVoucherBreakPoingOnCloseDetail(1000L, 100L, 2025002L, view);
        ListShowParameter gaps = (ListShowParameter) view.shownForms.get(0);
        assertEquals("gl_vouchernolist", gaps.getFormId());
        assertEquals("gl_vouchernoadjust_layout", gaps.getBillFormId());
        assertEquals("[{\"booktype\":10,\"checked\":true,\"org\":100,\"period\":2025002}]",
                gaps.getCustomParams().get("orgBookTypePeriodList"));

        // The filter selects voucher 1 alone; org and book type travel as strings, and bookeddate
        // carries two values.
        ClosePeriodUtils.createVoucherListOnCloseDetail(new QFilter("booktype", "=", 10L).and("org", "=", 100L)
                .and("period", "=", 2025002L), 2025002L, view);
        ListShowParameter vouchers = (ListShowParameter) view.shownForms.get(1);
        assertEquals("gl_voucher", vouchers.getBillFormId());
        assertEquals(List.of(1L), vouchers.getLinkQueryPkIds());
        assertEquals("10", vouchers.getCustomParams().get("booktype"));
        assertEquals("100", vouchers.getCustomParams().get("org"));
        assertEquals(2, ((List<?>) vouchers.getCustomParams().get("bookeddate")).size());

        ClosePeriodUtils.createFormOnCloseDetail("gl_closedetail", Map.of("org", 100L), view);
        assertEquals(Map.of("org", 100L), view.shownForms.get(2).getCustomParams());
        // A target that is not a form id opens as a URL rather than as a form.
        ClosePeriodUtils.createJumpInterfaceOnCloseDetail("https://example.com/close", null, view);
        assertEquals(List.of("https://example.com/close"), view.openedUrls);
        // A serialized filter limits the list, here to voucher 2 of 2025001. Text that does not
        // deserialize raises KDBizException.
        ClosePeriodUtils.createJumpInterfaceOnCloseDetail("gl_voucher",
                new QFilter("period", "=", 2025001L).toSerializedString(), view);
        assertEquals(List.of(2L), ((ListShowParameter) view.shownForms.get(3)).getLinkQueryPkIds());
        assertThrows(KDBizException.class, () -> ClosePeriodUtils.createJumpInterfaceOnCloseDetail("gl_voucher", "no filter", view));

        LogServiceHelper.clear();
        // The log is filed under the gl app and the auto-close object, with the org and the
        // current user, who is user 1 in this test context.
        ClosePeriodUtils.addBatchLog("auto close", "close", 100L);
        AppLogInfo log = LogServiceHelper.getLogs().get(0);
        assertEquals("gl", log.getBizAppID());
        assertEquals("gl_autocloseperiod", log.getBizObjID());
        assertEquals(100L, log.getOrgID());
        assertEquals(1L, log.getUserID());
    }
}
