/*
 * Tests the cash-flow query and the batch end of cash-flow initialisation. The seed builds a
 * two-level item tree, with inflow child 11 and outflow child 12 under the both-way parent 10,
 * plus range rows for two orgs; the query tests read the amounts back per item. The batch tests
 * add orgs, books, cash accounts, balances and initial cash-flow rows. They then check which books
 * get the end-initialisation operation that OperationServiceHelper records.
 */
package kd.fi.gl.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.exception.GLException;

class CashFlowTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        // Row 4 belongs to org 200, so queries for org 100 must leave its 9 out of every total.
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '2025001', 2025, 1), "
                + "(2025002, '2025002', 2025, 2)",
            // item tree: 10 (both ways) over 11 (inflow) and 12 (outflow)
            "INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fparentid, fisleaf, fdirection) VALUES "
                + "(10, 10, 'CF01', 0, '0', 'b'), (11, 11, 'CF0101', 10, '1', 'i'), (12, 12, 'CF0102', 10, '1', 'o')",
            "INSERT INTO t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, famount, fyearamount) VALUES "
                + "(1, 100, 10, 2025001, 2025002, 11, 100, 100), (2, 100, 10, 2025002, 999999999, 11, 50, 150), "
                + "(3, 100, 10, 2025002, 999999999, 12, 30, 30), (4, 200, 10, 2025002, 999999999, 11, 9, 9)");
    }

    @Test
    void cashFlowQueryRollsLeafAmountsUpTheItemTree() {
        // The span runs from 2025002 to 2025002, so item 11's period amount is only its 50, while
        // its year amount of 150 comes from that same row.
        DataSet ds = CashFlowQueryExecutor.getInstance().getCashFlow("test", "org, cfitem, amount, yearamount",
                new long[] {100}, 10, 2025002, 2025002, new QFilter[] {new QFilter("cfitem", "in", List.of(10L, 11L, 12L))});
        List<String> rows = new ArrayList<>();
        // Amounts pass through stripTrailingZeros and toPlainString, so differences in scale do
        // not change the strings.
        for (Row r : ds) {
            rows.add(r.getLong("cfitem") + " " + r.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " "
                    + r.getBigDecimal("yearamount").stripTrailingZeros().toPlainString());
        }
        // Sorting in natural string order makes the assertion independent of the order in which
        // the DataSet yields its rows.
        rows.sort(null);
        // the parent nets its outflow child off its inflow child: 50 - 30 and 150 - 30
        assertEquals(List.of("10 20 120", "11 50 150", "12 30 30"), rows);
    }

    @Test
    void cashFlowQueryWithoutAnItemFilterRollsUpEveryItem() {
        Map<Long, String> yearByItem = new HashMap<>();
        // With no item filter every item still appears, parent 10 included with its netted 120.
        for (Row r : CashFlowQueryExecutor.getInstance().getCashFlow("test", "cfitem, yearamount", new long[] {100}, 10,
                2025002, 2025002, null)) {
            yearByItem.put(r.getLong("cfitem"), r.getBigDecimal("yearamount").stripTrailingZeros().toPlainString());
        }
        assertEquals(Map.of(10L, "120", 11L, "150", 12L, "30"), yearByItem);
    }

    @Test
    void cashFlowQueryWithAnItemConditionMatchingNoItemHasNoRows() {
        // A condition on the item number that matches no item yields an empty DataSet rather than
        // an error.
        assertFalse(CashFlowQueryExecutor.getInstance().getCashFlow("test", "org, amount", new long[] {100}, 10, 2025002,
                2025002, new QFilter[] {new QFilter("cfitem.number", "=", "CF99")}).hasNext());
    }

    @Test
    void cashFlowQueryRejectsABeginPeriodAfterTheEnd() {
        assertThrows(GLException.class, () -> CashFlowQueryExecutor.getInstance().getCashFlow("test", "org, amount",
                new long[] {100}, 10, 2025002, 2025001, null));
    }

    @Test
    void batchInitEndsOnlyTheBooksWhoseInitialCashFlowAgreesWithTheCashAccounts() throws Exception {
        // Clears the operations recorded by earlier tests so that getExecuted lists only this
        // run's.
        OperationServiceHelper.clear();
        TestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O1', 'Alpha'), (200, 'O2', 'Beta')",
            "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fcurperiodid, faccounttableid) VALUES "
                + "(1000, 100, 10, 2025001, 7), (2000, 200, 10, 2025001, 7)",
            "INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fiscash) VALUES (1001, 1001, '1001', 7, '1'), "
                + "(1122, 1122, '1122', 7, '0')",
            // cash: begin + year debit - year credit - end = 20 for both orgs; the receivable does not count
            "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, "
                + "fbeginlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) VALUES (1, 100, 10, 2025001, 999999999, 1001, 7, "
                + "100, 50, 20, 110), (2, 200, 10, 2025001, 999999999, 1001, 7, 100, 50, 20, 110), "
                + "(3, 100, 10, 2025001, 999999999, 1122, 7, 0, 99, 0, 99)",
            // Alpha's initial cash flow nets to 30 - 10 = 20, Beta's to 5
            "INSERT INTO t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, fyearamount) VALUES "
                + "(1, 100, 10, 11, 30), (2, 100, 10, 12, 10), (3, 200, 10, 11, 5)");
        // Each org's cash nets begin + year debit - year credit - end: 100 + 50 - 20 - 110 = 20
        // for both orgs. Alpha's initial flow nets inflow 30 less outflow 10 to 20 and its book
        // ends; Beta's 5 does not match.
        HashMap<String, Object> r = new CashFlowInitExecutor().batchInit("endinitcashflow", "100, 200", 10);
        assertEquals(1, r.get("successcount"));
        assertEquals(1, r.get("faultcount"));
        // A single failure makes issuccess false even though another book succeeded.
        assertEquals(false, r.get("issuccess"));
        // The error text starts with the failing org's number and name; the assertion message
        // prints the whole text if this fails.
        assertTrue(r.get("errormsg").toString().startsWith("O2 Beta: "), r.get("errormsg").toString());
        // Only book 1000, whose figures agreed, goes through the single recorded operation.
        assertEquals(List.of("endinitcashflow gl_endinit [1000]"), OperationServiceHelper.getExecuted());
    }

    @Test
    void batchInitSumsEveryCashAccountOfAnOrg() throws Exception {
        OperationServiceHelper.clear();
        TestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O1', 'Alpha'), (200, 'O2', 'Beta')",
            "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fcurperiodid, faccounttableid) VALUES "
                + "(1000, 100, 10, 2025001, 7), (2000, 200, 10, 2025001, 7)",
            "INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fiscash, fisbank) VALUES "
                + "(1001, 1001, '1001', 7, '1', '0'), (1002, 1002, '1002', 7, '0', '1')",
            // Alpha: cash 50 and bank 30; Beta: cash 80 alone
            "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, "
                + "fyeardebitlocal) VALUES (1, 100, 10, 2025001, 999999999, 1001, 7, 50), "
                + "(2, 100, 10, 2025001, 999999999, 1002, 7, 30), (3, 200, 10, 2025001, 999999999, 1001, 7, 80)",
            "INSERT INTO t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, fyearamount) VALUES "
                + "(1, 100, 10, 11, 80), (2, 200, 10, 11, 80)");
        // Alpha's cash 50 and bank 30 sum to 80 from the year debit, the only amount inserted,
        // which matches its 80. Beta's cash alone is 80, so both books end in one batch operation.
        HashMap<String, Object> r = new CashFlowInitExecutor().batchInit("endinitcashflow", "100, 200", 10);
        assertEquals(List.of(2, 0, true), List.of(r.get("successcount"), r.get("faultcount"), r.get("issuccess")));
        assertEquals(List.of("endinitcashflow gl_endinit [1000, 2000]"), OperationServiceHelper.getExecuted());
    }

    @Test
    void batchInitTakesEachOrgsBalanceInItsOwnBooksCurrentPeriod() throws Exception {
        OperationServiceHelper.clear();
        TestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O1', 'Alpha'), (200, 'O2', 'Beta')",
            "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fcurperiodid, faccounttableid) VALUES "
                + "(1000, 100, 10, 2025002, 7), (2000, 200, 10, 2025001, 7)",
            "INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fiscash) VALUES (1001, 1001, '1001', 7, '1')",
            // Alpha's cash nets to 20 in 2025001 and to 30 in its current 2025002; Beta's to 20 in its current 2025001
            "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, "
                + "fbeginlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) VALUES (1, 100, 10, 2025001, 2025002, 1001, 7, "
                + "100, 50, 20, 110), (2, 100, 10, 2025002, 999999999, 1001, 7, 110, 60, 20, 120), "
                + "(3, 200, 10, 2025001, 999999999, 1001, 7, 100, 50, 20, 110)",
            "INSERT INTO t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, fyearamount) VALUES "
                + "(1, 100, 10, 11, 30), (2, 200, 10, 11, 20)");
        // Alpha's current period 2025002 gives 110 + 60 - 20 - 120 = 30, which matches its 30,
        // whereas its 2025001 row would give 20. Beta's 2025001 gives 20, which matches its 20.
        HashMap<String, Object> r = new CashFlowInitExecutor().batchInit("endinitcashflow", "100, 200", 10);
        assertEquals(List.of(2, 0, true), List.of(r.get("successcount"), r.get("faultcount"), r.get("issuccess")));
    }
}
