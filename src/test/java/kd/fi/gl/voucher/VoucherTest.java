/*
 * Checks voucher reversal through VoucherAgainst and balance carry-over records through
 * BalanceCarryOverUtils, on the ledger of examples/checks.sql. Every test starts with voucher 1,
 * 500 from 1001 to 6001, partly reversed by 200 in red-ink voucher 3. Reversal tests compute what
 * remains to reverse, validate reversals loaded from the database or built in memory, and open
 * forms on a recording view. Carry-over tests write, find, update and remove the records of one
 * carry-over voucher and resolve balances, accounts and period end dates.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.RecordingFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/** Voucher reversal and balance carry-over records, on the ledger of examples/checks.sql. */
class VoucherTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/checks.sql");
        // Voucher 1 (500 debit 1001 / 500 credit 6001) was reversed by 200 with red ink in voucher 3.
        TestData.sql("UPDATE t_gl_voucher SET fbookeddate = '2025-01-10' WHERE fid = 1",
                "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookid, fbillstatus, fnumber, fbookeddate, fsourcebill, fagainsttype)"
                        + " VALUES (3, 100, 10, 2025002, 1000, 'C', 'V003', '2025-02-05', 1, '1')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit) VALUES"
                        + " (31, 3, 1, 1001, -200, -200, 0, 0), (32, 3, 2, 6001, 0, 0, -200, -200)",
                "INSERT INTO t_gl_reverserelation (fid, fsrcentityid, ftargentityid) VALUES (1, 1, 3)");
    }

    private static DynamicObject voucher(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
    }

    /**
     * The data model only returns the given voucher, with no entry rows and null values.
     * RecordingFormView keeps the forms shown and the tips given so tests can inspect them.
     */
    private static RecordingFormView viewOn(DynamicObject voucher) {
        return new RecordingFormView(new IDataModel() {
            public DynamicObject getDataEntity() {
                return voucher;
            }

            public int getEntryRowCount(String entryKey) {
                return 0;
            }

            public Object getValue(String key, int row) {
                return null;
            }
        });
    }

    /** A reversal of voucher 1 held on a form, with local amounts {debit, credit} for its two rows. */
    private static DynamicObject reversal(String againstType, String bookedDate, int[][] amounts) {
        DynamicObject rev = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        // Id 9 has no row in the database, so only the stored reversal 3 counts against voucher
        // 1's balance.
        rev.set("id", 9L);
        rev.set("sourcebill", 1L);
        rev.set("againsttype", againstType);
        rev.set("bookeddate", java.sql.Timestamp.valueOf(bookedDate + " 00:00:00"));
        DynamicObjectCollection entries = rev.getDynamicObjectCollection("entries");
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject e = new DynamicObject(entries.getDynamicObjectType());
            e.set("seq", i + 1);
            e.set("debitlocal", amounts[i][0]);
            e.set("debitori", amounts[i][0]);
            e.set("creditlocal", amounts[i][1]);
            e.set("creditori", amounts[i][1]);
            entries.add(e);
        }
        return rev;
    }

    @Test
    void reversibleAmountsAreTheOriginalsLessEarlierReversals() {
        // Each row of voucher 1 has 500 - 200 = 300 left to reverse.
        Map<Integer, List<Object>> amounts = VoucherAgainst.calculateAmount(voucher(1), new QFilter("srcentity", "=", 1L).toArray());
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) amounts.get(1).get(0)));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) amounts.get(2).get(0)));
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) amounts.get(2).get(2)));
        // An empty message means voucher 1 still has an amount left to reverse.
        assertEquals("", VoucherAgainst.judgeBalance(voucher(1)));
        // Leaving out reversal 3 gives the full amounts back.
        Map<Integer, WriteOffBalance> batch = VoucherAgainst.judgeBalanceBatch(Map.of(1L, voucher(1)), List.of(3L)).get(1L);
        assertEquals(0, new BigDecimal(500).compareTo(batch.get(1).getLocBal()));
        // Row 2 of the source voucher is a credit, side "-1".
        assertEquals("-1", batch.get(2).getSrcLocEntryDc());
        assertEquals(List.of(3L), VoucherAgainst.getTargetVocuhers(List.of(1L)));
        assertTrue(VoucherAgainst.exist(1L, "1"));
        assertFalse(VoucherAgainst.exist(1L, "2"));
    }

    @Test
    void reversalOverTheRemainderOrBookedEarlierIsRefused() throws Exception {
        // Voucher 4 reverses 350 more, over the 300 left after reversal 3, so row 1 is refused.
        TestData.sql("INSERT INTO t_gl_voucher (fid, fperiodid, fbookid, fnumber, fbookeddate, fsourcebill, fagainsttype)"
                        + " VALUES (4, 2025002, 1000, 'V004', '2025-02-10', 1, '1')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit) VALUES"
                        + " (41, 4, 1, 1001, -350, -350, 0, 0), (42, 4, 2, 6001, 0, 0, -350, -350)",
                "INSERT INTO t_gl_reverserelation (fid, fsrcentityid, ftargentityid) VALUES (2, 1, 4)");
        assertEquals("第1行冲销凭证金额超过未冲销金额，请进行修改。", VoucherAgainst.saveValidator(voucher(4), false));
        // At exactly 300 the reversal fits and validation passes.
        TestData.sql("UPDATE t_gl_voucherentry SET foriginaldebit = -300, flocaldebit = -300 WHERE fentryid = 41",
                "UPDATE t_gl_voucherentry SET foriginalcredit = -300, flocalcredit = -300 WHERE fentryid = 42");
        assertEquals("", VoucherAgainst.saveValidator(voucher(4), false));
        // Once reversed in full, nothing is left to reverse.
        assertFalse(VoucherAgainst.judgeBalance(voucher(1)).isEmpty());
        // A booked date of 2025-01-05 is before source voucher 1's 2025-01-10.
        TestData.sql("UPDATE t_gl_voucher SET fbookeddate = '2025-01-05' WHERE fid = 4");
        assertEquals("冲销凭证记账日期不能早于源凭证记账日期。", VoucherAgainst.saveValidator(voucher(4), false));
    }

    @Test
    void redInkKeepsTheSideWithNegativeAmountsAndReverseTakesTheOtherSide() {
        // The edit action is set on VoucherOpOption before any reversal in the table is validated.
        VoucherOpOption.setEditAction(true);
        // Each case is against type, row 1 {debit, credit}, row 2 {debit, credit} and the expected
        // message. Type "1" needs negatives on the source's own sides; type "2" needs positives on
        // the opposite sides. The last case asks for 400 of the 300 left.
        String[][] cases = {
                { "1", "-100,0", "0,-100", "" },
                { "1", "100,0", "0,-100", "红字冲销分录金额不允许为正" },
                { "1", "0,-100", "0,-100", "红字冲销分录金额借贷方向必须相同" },
                { "2", "0,100", "100,0", "" },
                { "2", "-100,0", "100,0", "反向冲销分录金额借贷方向必须相反" },
                { "2", "0,-100", "100,0", "反向冲销分录金额不允许为负" },
                { "2", "0,400", "400,0", "第1行冲销凭证金额超过未冲销金额，请进行修改。" } };
        for (String[] c : cases) {
            int[][] amounts = { parse(c[1]), parse(c[2]) };
            // The case's fields are joined into the failure message so a failing case can be told
            // apart.
            assertEquals(c[3], VoucherAgainst.saveValidator(reversal(c[0], "2025-02-20", amounts), false), String.join(" ", c));
        }
    }

    private static int[] parse(String pair) {
        // Turns "debit,credit" into a pair of ints.
        String[] parts = pair.split(",");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
    }

    @Test
    void againstOpensANewReversalOrRefusesWithItsMessage() throws Exception {
        RecordingFormView view = viewOn(voucher(1));
        // Voucher 1 has no written-off row yet, so a new voucher form opens with the source
        // voucher's id and the reversal flag.
        VoucherAgainst.against(view);
        BillShowParameter shown = (BillShowParameter) view.shownForms.get(0);
        assertEquals("gl_voucher", shown.getFormId());
        assertEquals(BillOperationStatus.ADDNEW, shown.getBillStatus());
        assertEquals(1L, shown.getCustomParams().get("voucherid"));
        assertEquals("true", shown.getCustomParams().get("voucheragainst"));

        // A written-off current-account row of the voucher blocks the reversal.
        TestData.sql("INSERT INTO t_gl_acccurrent (fid, fvoucherid, fstatus) VALUES (1, 1, '2')");
        view = viewOn(voucher(1));
        VoucherAgainst.against(view);
        assertEquals(List.of("凭证已经核销过，不能进行冲销"), view.tips);
        assertTrue(view.shownForms.isEmpty());

        // A voucher of an earlier year with a P&L entry is not reversed across the year.
        TestData.sql("DELETE FROM t_gl_acccurrent",
                "INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2024012, '202412', 2024, 12)",
                "UPDATE t_gl_voucher SET fperiodid = 2024012 WHERE fid = 1");
        view = viewOn(voucher(1));
        VoucherAgainst.against(view);
        assertTrue(view.tips.get(0).startsWith("损益类科目不允许跨年冲销"));
    }

    @Test
    void openVoucherOpensTheLatestReversalOrAListOfThem() throws Exception {
        RecordingFormView view = viewOn(null);
        // One source voucher with one reversal opens that reversal, voucher 3, directly as a bill.
        VoucherAgainst.openVoucher(view, List.of(1L));
        assertEquals(3L, ((BillShowParameter) view.shownForms.get(0)).getPkId());

        TestData.sql("INSERT INTO t_gl_reverserelation (fid, fsrcentityid, ftargentityid) VALUES (2, 2, 5), (3, 2, 6)");
        // With two sources the reversals go into a list: 3 for voucher 1 and 6 for voucher 2, not
        // its other reversal 5.
        VoucherAgainst.openVoucher(view, List.of(1L, 2L));
        assertEquals(List.of(3L, 6L), ((ListShowParameter) view.shownForms.get(1)).getLinkQueryPkIds());
    }

    @Test
    void carryOverRecordsAreWrittenReportedUpdatedAndRemoved() throws Exception {
        // Carry-over voucher 7 of source type 'c' has entries 71 and 74 on 1001 and 72 and 73 on
        // 6001.
        TestData.sql("INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fnumber, fsourcetype) VALUES (7, 100, 10, 2025002, 'C001', 'c')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid) VALUES (71, 7, 1, 1001), (72, 7, 2, 6001), (73, 7, 3, 6001), (74, 7, 4, 1001)");
        BalanceCarryOverContext first = context(1001L, 0L);
        BalanceCarryOverContext second = context(6001L, 5L);
        OperateOption option = OperateOption.create();
        // The contexts travel in the operation option as a JSON list under CARRY_INFO.
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO, JSON.toJSONString(List.of(first, second)));
        DynamicObject carry = voucher(7);
        assertTrue(BalanceCarryOverUtils.isCarryOverVoucher(carry));
        // Voucher 1 is passed beside the carry-over voucher but gets no records; only entries 71
        // and 73 are recorded.
        BalanceCarryOverUtils.writeLog(new DynamicObject[] { carry, voucher(1) }, option);
        assertEquals(List.of("71:1001:0", "73:6001:5"), records());

        // The message for records that are found names the voucher number and the entry rows.
        Optional<String> tip = BalanceCarryOverUtils.existLog(List.of(second, context(1001L, 9L)));
        assertTrue(tip.get().contains("凭证号：C001，分录行号：3,4"), tip.get());
        assertFalse(tip.get().contains("分录行号：1"));

        // Editing drops the records of deleted entries; deleting the voucher drops the rest.
        carry.getDynamicObjectCollection("entries").removeIf(e -> e.getInt("seq") > 2);
        // Rewriting with seq 3 and 4 removed drops entry 73's record and keeps 71's.
        BalanceCarryOverUtils.writeLog(new DynamicObject[] { carry }, OperateOption.create());
        assertEquals(List.of("71:1001:0"), records());
        BalanceCarryOverUtils.removeLog(new DynamicObject[] { carry });
        assertTrue(records().isEmpty());
        assertTrue(BalanceCarryOverUtils.existLog(List.of(first)).isEmpty());
    }

    @Test
    void noContextsFindNoCarryOverRecords() {
        // An empty context list gives an empty Optional.
        assertTrue(BalanceCarryOverUtils.existLog(List.of()).isEmpty());
    }

    private static BalanceCarryOverContext context(long account, long assgrp) {
        // Org 100, book type 10, currency 1 and unit 0 are shared by every context; only the
        // account master and assist group vary.
        BalanceCarryOverContext c = new BalanceCarryOverContext();
        c.setOrgId(100L);
        c.setBookTypeId(10L);
        c.setAccountMasterId(account);
        c.setAssgrpId(assgrp);
        c.setCurrencyId(1L);
        c.setMeasureunit(0L);
        return c;
    }

    private static List<String> records() {
        // Each record reads as "entryid:accountid:assgrpid", ordered by entry id.
        return DB.query(kd.bos.db.DBRoute.of("gl"), "SELECT fvoucherentryid, faccountid, fassgrpid FROM t_gl_carryover_record ORDER BY fvoucherentryid",
                rs -> {
                    List<String> out = new java.util.ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getLong(3));
                    }
                    return out;
                });
    }

    @Test
    void balancesBecomeAmountsAndAccountsResolveToThePeriodVersion() throws Exception {
        // Id 99 has no balance and is left out, so two of the three ids come back.
        Map<Long, AmountInfo> amounts = BalanceCarryOverUtils.batchParseBalance2AmountInfo(List.of(32L, 34L, 99L));
        assertEquals(2, amounts.size());
        assertEquals(0, new BigDecimal(-700).compareTo(amounts.get(34L).getLocAmount()));
        assertEquals(6001L, amounts.get(34L).getAccountId());
        assertEquals("1", amounts.get(32L).getDc());

        // Account 1001 ends 2025-02-01, where version 1002 of the same master starts. So January
        // resolves to 1001 and February to 1002.
        TestData.sql("UPDATE t_bd_period SET fbegindate = '2025-01-01', fenddate = '2025-01-31' WHERE fid = 2025001",
                "UPDATE t_bd_period SET fbegindate = '2025-02-01', fenddate = '2025-02-28' WHERE fid = 2025002",
                "UPDATE t_bd_account SET fstartdate = '2024-01-01', fenddate = '2025-02-01' WHERE fid = 1001",
                "INSERT INTO t_bd_account (fid, fmasterid, fnumber, fstartdate, fenddate) VALUES (1002, 1001, '1001', '2025-02-01', '2999-12-31')");
        assertEquals(1001L, BalanceCarryOverUtils.getReplaceAccount(100L, 1001L, 2025001L).getLong("id"));
        assertEquals(1002L, BalanceCarryOverUtils.getReplaceAccount(100L, 1001L, 2025002L).getLong("id"));
        // The end date of period 2025002 is 2025-02-28 at midnight.
        assertEquals(java.sql.Timestamp.valueOf("2025-02-28 00:00:00").getTime(), BalanceCarryOverUtils.getEndDate(2025002L).getTime());
    }
}
