/*
 * Tests general-ledger data-check tasks against seeded books, breaking one row per case with SQL
 * and expecting execute to turn false. Each failure leaves a result row in FIDataCheckUtil. The
 * result's fourth field begins with the name of the broken table, and its fifth field names the
 * task class.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.TestData;

class DataCheckTaskTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/checks.sql");
    }

    private static List<String[]> results() {
        return FIDataCheckUtil.getResults();
    }

    @Test
    void balanceCheckPassesOnConsistentBooksAndNamesEachBrokenTable() throws Exception {
        assertTrue(new BalanceCheckTask().execute());
        assertTrue(results().isEmpty());

        // A debit of 250 on row 32 no longer agrees with the vouchers, so only the balance table
        // is reported.
        TestData.sql("UPDATE t_gl_balance SET fdebitlocal = 250 WHERE fid = 32");
        assertFalse(new BalanceCheckTask().execute());
        assertEquals(1, results().size());
        assertTrue(results().get(0)[3].startsWith("科目余额"));

        // Row 32 goes back to 200 and the cash-flow row is broken instead. Clearing the results
        // first means index 0 holds this run's result.
        TestData.sql("UPDATE t_gl_balance SET fdebitlocal = 200 WHERE fid = 32",
                "UPDATE t_gl_cashflow SET famount = 180 WHERE fid = 42");
        FIDataCheckUtil.clear();
        assertFalse(new BalanceCheckTask().execute());
        assertTrue(results().get(0)[3].startsWith("现金流量"));
    }

    @Test
    void balanceCheckFindsVoucherMovementWithoutBalanceRow() throws Exception {
        // Deleting balance row 34 leaves voucher movement with no balance row to match.
        TestData.sql("DELETE FROM t_gl_balance WHERE fid = 34");
        assertFalse(new BalanceCheckTask().execute());
    }

    @Test
    void balanceCheckFindsCashFlowRowWhoseVouchersNoLongerCarryTheItem() throws Exception {
        TestData.sql("UPDATE t_gl_voucherentry SET fmaincfitemid = 0, fmaincfamount = 0 WHERE fentryid = 21");
        assertFalse(new BalanceCheckTask().execute());
        assertTrue(results().get(0)[3].startsWith("现金流量"));
    }

    @Test
    void balanceCheckSkipsPreviewTenants() throws Exception {
        TestData.sql("DELETE FROM t_gl_balance");
        // Under the pretest tenant the check passes even with t_gl_balance empty. The finally
        // block restores the local tenant for the tests that follow.
        kd.bos.context.RequestContext.get().setTenantId("pretest");
        try {
            assertTrue(new BalanceCheckTask().execute());
        } finally {
            kd.bos.context.RequestContext.get().setTenantId("local");
        }
    }

    @Test
    void cashFlowAssistCheckFindsAssistGroupOnPlainItem() throws Exception {
        assertTrue(new CheckVchCashFlowAssistTask().execute());
        TestData.sql("UPDATE t_gl_voucherentry SET fmaincfassgrpid = 9 WHERE fentryid = 11");
        assertFalse(new CheckVchCashFlowAssistTask().execute());
        assertEquals(CheckVchCashFlowAssistTask.class.getName(), results().get(0)[4]);

        // Once every item allows assist groups, the group on entry 11 is accepted again.
        TestData.sql("UPDATE t_gl_cashflowitem SET fisassist = '1'");
        assertTrue(new CheckVchCashFlowAssistTask().execute());
    }

    @Test
    void entryConsistencyCheckFindsEntryWithoutOrgOrPeriod() throws Exception {
        assertTrue(new VoucherEntryCheckConsistentTask().execute());
        // Period 0 leaves entry 12 with no valid period.
        TestData.sql("UPDATE t_gl_voucherentry SET fperiodid = 0 WHERE fentryid = 12");
        assertFalse(new VoucherEntryCheckConsistentTask().execute());
        assertEquals(VoucherEntryCheckConsistentTask.class.getName(), results().get(0)[4]);
    }
}
