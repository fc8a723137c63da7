/*
 * Tests the period-end transfer proportion formula and the assist-group lookup it filters by,
 * against general-ledger data reloaded before each test. Formula rows come from small helpers and
 * are evaluated through PercentExpBuilder for book 1. Each case checks either the computed
 * BigDecimal or the message of the GLException that a bad formula raises. The assist-group tests
 * read a scheme's settings or a JSON string, save or find the matching groups, and count the rows
 * that this writes into the assist tables.
 */
package kd.fi.gl.autotrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.exception.GLException;

class AutoTransTest {

    @BeforeEach
    void seed() throws Exception {
        // Reset comes before the load so that rows one test inserts, such as the extra currency
        // and account, never reach the next test.
        TestData.reset();
        TestData.load("examples/periodend.sql");
    }

    /**
     * Builds an account-amount row: the amount type, account, currency and assist JSON select the
     * balance, and the constant value stays null. Currency 0 takes every currency, as the second
     * test shows.
     */
    private static PercentExpRow amount(String left, AutoTransAmountType type, long account, long currency, String assgrp,
            String right, String op) {
        return new PercentExpRow(left, type, account, currency, assgrp, null, right, op);
    }

    /**
     * Builds a constant row, which carries no account, type or currency; the value string must
     * parse as a BigDecimal.
     */
    private static PercentExpRow constant(String left, String value, String right, String op) {
        return new PercentExpRow(left, null, 0L, 0L, null, new BigDecimal(value), right, op);
    }

    /**
     * Builds a row with neither an amount nor a constant, used to provoke the empty-operand and
     * empty-bracket errors.
     */
    private static PercentExpRow empty(String left, String right, String op) {
        return new PercentExpRow(left, null, 0L, 0L, null, null, right, op);
    }

    /**
     * Every formula here is evaluated for book 1; the book-missing case calls PercentExpBuilder
     * directly with book 0.
     */
    private static BigDecimal build(PercentExpRow... rows) {
        return PercentExpBuilder.create(new PercentExpObject(1L, List.of(rows))).build(true);
    }

    private static String error(PercentExpRow... rows) {
        return assertThrows(GLException.class, () -> build(rows)).getMessage();
    }

    @Test
    void percentFormulaEvaluatesOnTheBalances() {
        // (USD end balance of 1002: 700 + debit of 2202 in project P1: 80) * 0.5
        PercentExpObject exp = new PercentExpObject(1L, List.of(amount("(", AutoTransAmountType.ENDLOCAL, 1002L, 2L, null, null, "+"),
                amount(null, AutoTransAmountType.DEBITLOCAL, 2202L, 0L, "{\"f0002\":\"P1\"}", ")", "*"), constant(null, "0.5", null, null)));
        // compareTo is used rather than equals, so a result of 390.00 still matches 390 despite
        // its different scale: (700 + 80) * 0.5 = 390.
        assertEquals(0, new BigDecimal("390").compareTo(PercentExpBuilder.create(exp).build(true)));
        // Each row, the constant included, becomes one %s placeholder between its brackets and
        // operators.
        assertEquals("(%s+%s)*%s", exp.getFormulaFormat());
        assertEquals("([1002.endlocal]+[2202.debitlocal])*0.5", exp.getDesc());

        // without the assist filter every group of 2202 counts (80 + 40); a credit balance enters as its absolute value
        assertEquals(0, new BigDecimal("120").compareTo(build(amount(null, AutoTransAmountType.DEBITLOCAL, 2202L, 0L, null, null, null))));
        // The P2 end balance of 2202 in currency 2 must therefore be 35 in absolute value, since
        // 35 / 140 = 0.25.
        assertEquals(0, new BigDecimal("0.25").compareTo(build(amount(null, AutoTransAmountType.ENDLOCAL, 2202L, 2L, "{\"f0002\":\"P2\"}",
                null, "/"), constant(null, "140", null, null))));
        // the P&L credit of 6601 leaves out the carry-forward voucher's 500: 500 - 0
        assertEquals(0, new BigDecimal("500").compareTo(build(amount(null, AutoTransAmountType.CREDITLOCAL, 6601L, 0L, null, null, "-"),
                amount(null, AutoTransAmountType.PLCREDITLOCAL, 6601L, 0L, null, null, null))));
    }

    @Test
    void balancesOfOtherAccountsAndCurrenciesSharingTheDigitsAreNotSummed() throws Exception {
        // Account 10021's number begins with 1002's digits, and the second balance row puts 1002
        // in the new currency 21; only the exact account may be summed.
        TestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (21, 'GBP', 'Pound')",
                "INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fdc, fischangecurrency, facctcurrency, fisassist, fstartdate, fenddate)"
                        + " VALUES (10021, 10021, '10021', 1, '1', '1', 'allcurrency', '0', '2000-01-01', '2999-12-31')",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccounttableid, faccountid, fcurrencyid, fassgrpid, fendlocal)"
                        + " VALUES (8, 100, 10, 2025001, 999999999, 1, 10021, 1, 0, 300), (9, 100, 10, 2025001, 999999999, 1, 1002, 21, 0, 90)");
        // 1002 in all currencies (5000 + 700 + 90) less 10021 (300)
        assertEquals(0, new BigDecimal("5490").compareTo(build(amount(null, AutoTransAmountType.ENDLOCAL, 1002L, 0L, null, null, "-"),
                amount(null, AutoTransAmountType.ENDLOCAL, 10021L, 0L, null, null, null))));
        // 1002 in USD alone, not in currency 21
        assertEquals(0, new BigDecimal("700").compareTo(build(amount(null, AutoTransAmountType.ENDLOCAL, 1002L, 2L, null, null, null))));
    }

    @Test
    void badFormulasAreRejected() {
        String brackets = "左括号与右括号不匹配，请重新设置！";
        assertEquals(brackets, error(constant("(", "1", null, "+"), constant(null, "2", null, null)));
        // Equal bracket counts are not enough: a closing bracket placed before its opening one
        // gets the same message.
        assertEquals(brackets, error(constant(null, "1", ")", "+"), constant("(", "2", null, null)));
        assertEquals("公式不能以运算符号结尾，请重新配置！", error(constant(null, "1", null, "+")));
        assertEquals("公式运算符之间没有值，请重新配置！", error(constant(null, "1", null, "+"), empty(null, null, "-"), constant(null, "2", null, null)));
        // Two operands with no operator between them, here 1 and (2), fall under the general
        // formula error.
        assertEquals("公式编辑有误，请重新配置！", error(constant(null, "1", null, null), constant("(", "2", ")", null)));
        assertEquals("公式编辑有误，请重新配置！", error(constant(null, "1", null, "+"), empty("(", ")", null)));
        // Dividing by a zero constant surfaces as a GLException with its own message.
        assertEquals("比例公式计算错误，可能存在除数为0，请检查公式配置", error(constant(null, "1", null, "/"), constant(null, "0", null, null)));
        assertEquals("账簿不存在，请检查方案及公式配置", assertThrows(GLException.class,
                () -> PercentExpBuilder.create(new PercentExpObject(0L, List.of(constant(null, "1", null, null)))).build(true)).getMessage());
    }

    @Test
    void schemeAssistSettingsBecomeAssistGroups() {
        DynamicObjectCollection settings = BusinessDataServiceHelper.loadSingle(2L, "gl_adjustexchangerate")
                .getDynamicObjectCollection("accountentry").get(0).getDynamicObjectCollection("assgrpentry");
        FinalProcessAssgrp assgrp = FinalProcessAssgrp.create(settings);
        // The first create saves the groups. Project values are checked as plain numbers and
        // customer values as base-data numbers; the latter are copied into a HashSet so that their
        // order does not count.
        assertEquals(Set.of("P1", "P3"), assgrp.getValuesByAssgrpNumber("proj").getValues());
        assertEquals(Set.of("C1", "C2"), new HashSet<>(assgrp.getValuesByAssgrpNumber("cust").getBaseDataNumbers()));

        Set<Long> hgIds = assgrp.getHgIds();
        assertEquals(4, hgIds.size());
        // After the first save there are four groups, six assist rows and four base-data rows; the
        // second call below must leave the six unchanged.
        assertEquals(6, count("SELECT COUNT(*) FROM t_gl_assist"));
        assertEquals(4, count("SELECT COUNT(*) FROM t_gl_assist_bd"));

        // a second call finds the same groups, by saving (no new rows) and by querying the groups of all values
        assertEquals(hgIds, FinalProcessAssgrp.create(settings).getHgIds());
        assertEquals(6, count("SELECT COUNT(*) FROM t_gl_assist"));
        Set<Long> found = new HashSet<>();
        // getHgIdSet queries for the groups instead of saving them. Try-with-resources closes the
        // DataSet, and each row's hg column holds one group id.
        try (DataSet ds = FinalProcessAssgrp.create(settings).getHgIdSet()) {
            ds.forEach(row -> found.add(row.getLong("hg")));
        }
        assertEquals(hgIds, found);
    }

    @Test
    void assistGroupsFromJsonLookUpByNumberAndSkipTheEmptyBaseDataDefault() {
        // f0001 holds 0, the empty base-data default, so only the P1 project value shapes the
        // lookup, and group 501 is the only match.
        FinalProcessAssgrp assgrp = FinalProcessAssgrp.create("{\"f0002\":\"P1\",\"f0001\":0}");
        assertEquals(Set.of("P1"), assgrp.getValuesByAssgrpNumber("proj").getValues());
        Set<Long> found = new HashSet<>();
        try (DataSet ds = assgrp.getHgIdSet()) {
            ds.forEach(row -> found.add(row.getLong("hg")));
        }
        assertEquals(Set.of(501L), found);
    }

    private static long count(String sql) {
        // Returns 0 when the query yields no row.
        return DB.query(DBRoute.of("gl"), sql, new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
