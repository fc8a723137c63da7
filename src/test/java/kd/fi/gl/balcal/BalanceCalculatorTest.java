/*
 * Tests the balance and cash-flow calculators, which post pending log rows into period-range rows
 * of t_gl_balance and t_gl_cashflow and can also recalculate a period from the vouchers. A row
 * runs from fperiodid to the next row's fperiodid, stored as its fendperiodid, and 999999999 marks
 * the open end. Each test seeds log rows or changes voucher entries with SQL, runs a calculator,
 * and compares the rows as rendered to strings by the helpers. The counts the calculators return
 * are asserted as well.
 */
package kd.fi.gl.balcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.TestData;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.checktools.BalanceCheckTask;
import kd.fi.gl.service.GLThreadService;

class BalanceCalculatorTest {

    /**
     * Raises debit entry 21 and credit entry 22 of 2025002 to 300 through plain SQL. The
     * calculators only take this up when asked to recalculate.
     */
    private static final String[] CHANGE_V2 = {
        "UPDATE t_gl_voucherentry SET foriginaldebit = 300, flocaldebit = 300, fmaincfamount = 300 WHERE fentryid = 21",
        "UPDATE t_gl_voucherentry SET foriginalcredit = 300, flocalcredit = 300 WHERE fentryid = 22"};

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/balcal.sql");
    }

    /** Each row of the table for the key: "period-endperiod" then the listed amounts. */
    private static List<String> rows(String table, String keyField, long key, String amounts) {
        // The key is bound as a parameter, while the table, key field and columns are concatenated
        // into the SQL; ORDER BY fperiodid keeps the ranges in period order.
        return DB.query(DBRoute.of("gl"), "SELECT fperiodid, fendperiodid, " + amounts + " FROM " + table + " WHERE "
                + keyField + " = ? ORDER BY fperiodid", new Object[] {key}, rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder(rs.getLong(1) + "-" + rs.getLong(2));
                        for (int i = 3; i <= rs.getMetaData().getColumnCount(); i++) {
                            // stripTrailingZeros followed by toPlainString turns 500.00 into "500"
                            // rather than 5E+2, so the expected strings need no scale.
                            row.append(' ').append(rs.getBigDecimal(i).stripTrailingZeros().toPlainString());
                        }
                        out.add(row.toString());
                    }
                    return out;
                });
    }

    /** begin, debit, credit, year debit, year credit, end (local currency). */
    private static List<String> bal(long account) {
        return rows("t_gl_balance", "faccountid", account,
                "fbeginlocal, fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal");
    }

    private static List<String> cf(long item) {
        return rows("t_gl_cashflow", "fcfitemid", item, "famount, fyearamount");
    }

    private static long count(String from) {
        return DB.query(DBRoute.of("gl"), "SELECT COUNT(*) FROM " + from, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Inserts one pending log row for org 100, book type 10, account table 7 and currency 1.
     * fcount is the entry count, and -1 with a negative amount reverses an entry.
     */
    private static void log(long id, long period, long account, int debit, int credit, int count) throws Exception {
        TestData.sql("INSERT INTO t_gl_balance_log (fid, forgid, fbooktypeid, fperiodid, faccounttableid, faccountid, "
                + "fcurrencyid, fdebitlocal, fcreditlocal, fcount) VALUES (" + id + ", 100, 10, " + period + ", 7, "
                + account + ", 1, " + debit + ", " + credit + ", " + count + ")");
    }

    @Test
    void balanceCalculatorPostsLogsAndRecalculatesAChangedPeriod() throws Exception {
        ICalculator calc = CalculatorFactory.createBalanceCalculator();
        // The first run reports 4. Account 1001 takes a 500 debit in 2025001 and 200 in 2025002,
        // so its second row begins at 500 and ends at 700; 6001 mirrors this on the credit side
        // with negative ends.
        assertEquals(4, calc.calculate(100, 10));
        assertEquals(List.of("2025001-2025002 0 500 0 500 0 500", "2025002-999999999 500 200 0 700 0 700"), bal(1001));
        assertEquals(List.of("2025001-2025002 0 0 500 0 500 -500", "2025002-999999999 -500 0 200 0 700 -700"), bal(6001));
        // Every log is now flagged calculated, which is why the next run finds nothing and returns
        // 0.
        assertEquals(0, count("t_gl_balance_log WHERE fcalculated = '0'"));
        assertEquals(0, calc.calculate(100, 10));

        TestData.sql(CHANGE_V2);
        // This recalculation is limited to account 1001, so 6001 keeps its old 200 credit until
        // the whole period is recalculated below.
        assertEquals(1, calc.reCalculateByAccount(100, 10, 2025002, Set.of(1001L)));
        assertEquals(List.of("2025001-2025002 0 500 0 500 0 500", "2025002-999999999 500 300 0 800 0 800"), bal(1001));
        assertEquals("2025002-999999999 -500 0 200 0 700 -700", bal(6001).get(1));
        assertEquals(2, calc.reCalculate(100, 10, 2025002));
        assertEquals("2025002-999999999 -500 0 300 0 800 -800", bal(6001).get(1));
    }

    @Test
    void cashflowCalculatorPostsLogsAndRecalculatesWithTheProfitItem() throws Exception {
        ICalculator calc = CalculatorFactory.createCashflowCalculator();
        assertEquals(2, calc.calculate(100, 10));
        assertEquals(List.of("2025001-2025002 500 500", "2025002-999999999 200 700"), cf(501));

        // the P&L item takes credit minus debit of the P&L accounts
        TestData.sql(CHANGE_V2);
        // Item 509, flagged fisprefit, takes 6001's 300 credit in 2025002 less its zero debit,
        // giving 300 for both the period and the year.
        TestData.sql("INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fisprefit) VALUES (509, 509, 'CF09', '1')");
        assertEquals(2, calc.reCalculate(100, 10, 2025002));
        assertEquals(List.of("2025001-2025002 500 500", "2025002-999999999 300 800"), cf(501));
        assertEquals(List.of("2025002-999999999 300 300"), cf(509));

        // nothing before the book's cash-flow start period
        TestData.sql("UPDATE t_bd_accountbooks SET fcashinitperiodid = 2025002");
        // With the cash-flow start period moved to 2025002, recalculating 2025001 touches nothing
        // and returns 0.
        assertEquals(0, calc.reCalculate(100, 10, 2025001));
    }

    @Test
    void recalculatingTheStartPeriodTakesItsRebuiltAmountsIntoTheYearTotals() throws Exception {
        ICalculator balCalc = CalculatorFactory.createBalanceCalculator();
        ICalculator cfCalc = CalculatorFactory.createCashflowCalculator();
        balCalc.calculate(100, 10);
        cfCalc.calculate(100, 10);
        TestData.sql("UPDATE t_gl_voucherentry SET foriginaldebit = 400, flocaldebit = 400, fmaincfamount = 400 WHERE fentryid = 11",
            "UPDATE t_gl_voucherentry SET foriginalcredit = 400, flocalcredit = 400 WHERE fentryid = 12");
        // The start period is rebuilt and its amounts carry forward, so 2025002 begins at 400 and
        // its year debit becomes 400 + 200 = 600.
        balCalc.reCalculate(100, 10, 2025001);
        cfCalc.reCalculate(100, 10, 2025001);
        assertEquals(List.of("2025001-2025002 0 400 0 400 0 400", "2025002-999999999 400 200 0 600 0 600"), bal(1001));
        assertEquals(List.of("2025001-2025002 400 400", "2025002-999999999 200 600"), cf(501));
    }

    @Test
    void backgroundRunCalculatesBothKindsAndPurgesThePreviousPeriodsLogsOnClose() throws Exception {
        CalculatorCFs.calculator(100, 10, 2025002L, "gl_balance_log", true);
        CalculatorCFs.calculator(100, 10, 2025002L, "gl_cashflow_log", true);
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens when the service invokes the callback; await fails the test if that has
        // not happened within 20 seconds.
        GLThreadService.ayncCallBalance("gl_balance_log", done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(0, count("t_gl_balance_log WHERE fcalculated = '0'") + count("t_gl_cashflow_log WHERE fcalculated = '0'"));
        // After the run no log is pending and none from 2025001 is left, while three logs of later
        // periods remain.
        assertEquals(0, count("t_gl_balance_log WHERE fperiodid = 2025001") + count("t_gl_cashflow_log WHERE fperiodid = 2025001"));
        assertEquals(3, count("t_gl_balance_log") + count("t_gl_cashflow_log"));
        assertEquals(6, count("t_gl_balance") + count("t_gl_cashflow"));
        assertTrue(new BalanceCheckTask().execute());
    }

    @Test
    void rangesSplitAndMergeAndMovementsCarryForwardWithinAndAcrossYears() throws Exception {
        ICalculator calc = CalculatorFactory.createBalanceCalculator();
        calc.calculate(100, 10);
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2026001, '202601', 2026, 1)");
        // a later period splits the open row; a new year restarts the year totals
        log(71, 2025003, 1001, 0, 100, 1);
        // The 2025003 log above splits the open 2025002 row. This 2026001 log opens a new year, so
        // that row's year totals restart at 10 and 0 rather than 710 and 100.
        log(72, 2026001, 1001, 10, 0, 1);
        // reversing the only entry of a row removes it and its predecessor runs on to the open end
        log(73, 2025002, 6001, 0, -200, -1);
        // Three logs post. The reversal deletes 6001's only 2025002 row, so its 2025001 row now
        // runs to 999999999.
        assertEquals(3, calc.calculate(100, 10));
        assertEquals(List.of("2025001-2025002 0 500 0 500 0 500", "2025002-2025003 500 200 0 700 0 700",
                "2025003-2026001 700 0 100 700 100 600", "2026001-999999999 600 10 0 10 0 610"), bal(1001));
        assertEquals(List.of("2025001-999999999 0 0 500 0 500 -500"), bal(6001));

        // back-posting moves later begin and end, and year totals only within the same year
        log(74, 2025001, 1001, 50, 0, 1);
        // A 50 debit back-posted to 2025001 adds 50 to every later begin and end and to the 2025
        // year debits, while the 2026 year debit stays at 10.
        calc.calculate(100, 10);
        assertEquals(List.of("2025001-2025002 0 550 0 550 0 550", "2025002-2025003 550 200 0 750 0 750",
                "2025003-2026001 750 0 100 750 100 650", "2026001-999999999 650 10 0 10 0 660"), bal(1001));
    }
}
