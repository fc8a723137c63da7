/*
 * Checks that the balance-sheet and income tax-report handlers add up the child organisations'
 * rows for the parent and recompute the total rows. Every test starts from the data in
 * examples/taxreport.sql, and some add rows first. Each test builds a query parameter for parent
 * org 100, children 201 and 202, period 2025002, book type 10 and account table 7. It then
 * compares the handler's nested list of two-amount rows, in text form, against the expected rows.
 */
package kd.fi.gl.taxreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.TestData;
import kd.fi.gl.util.TaxReportParam;

class TaxReportDataHandlerTest {

    /**
     * Each test clears the database and reloads the same example data, so rows one test inserts
     * never reach another.
     */
    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/taxreport.sql");
    }

    /**
     * Builds the request that both handlers take, fixing the organisations, period, book type,
     * account table and a precision of two decimals. Only the report type, entry name and item
     * field change from test to test.
     */
    private static TaxReportParam param(String type, String entityType, String item) {
        TaxReportParam param = new TaxReportParam();
        param.setParentOrg(100L);
        param.setChildOrgSet(Set.of(201L, 202L));
        param.setPeriodId(2025002L);
        param.setBookTypeId(10L);
        param.setAccTableId(7L);
        param.setType(type);
        param.setEntityType(entityType);
        // For entity "assetentryentity" and item "asset" this gives "assetentryentity.rowid
        // rowid,assetentryentity.seq seq,assetentryentity.asset asset", so the rows come out
        // ordered by seq.
        param.setSelectField(entityType + ".rowid rowid," + entityType + ".seq seq," + entityType + "." + item + " " + item);
        param.setOrderBys(entityType + ".seq");
        param.setAmtprecision(2);
        return param;
    }

    @Test
    void balanceSheetSumsChildrenRecomputesTotalsAndSkipsChildWithOtherRowCount() {
        BalanceSheetDataHandler handler = new BalanceSheetDataHandler();
        // org 202 stored a stale asset total (70, 45): the parent's total comes from A1 + A2
        assertEquals("[[130.00, 100.00], [95.00, 65.00], [225.00, 165.00]]",
                handler.handle(param("balancesheet", "assetentryentity", "asset")).toString());
        // org 202 has two liability rows for three sheet rows: only org 201 counts
        assertEquals("[[60.00, 50.00], [10.00, 5.00], [70.00, 55.00]]",
                handler.handle(param("balancesheet", "equityentryentity", "equity")).toString());
    }

    @Test
    void incomeSumsChildrenAndRecomputesTotalWithSigns() throws Exception {
        // The stored income total is set to zero, so the expected row 4 can only come from the
        // signed sum: 700 - 420 - 30 = 250 and 1300 - 850 - 50 = 400.
        TestData.sql("UPDATE t_gl_taxreportvalue SET famount1 = 0 WHERE fentitytype = 'income' AND fseq = 4");
        assertEquals("[[700.00, 1300.00], [420.00, 850.00], [30.00, 50.00], [250.00, 400.00]]",
                new IncomeDataHandler().handle(param("income", "income", "project")).toString());
    }

    @Test
    void totalsLandOnTheRowsOfTheSheetOfTheRequestedBookType() throws Exception {
        // the parent's sheet of book type 20 holds the same rows in another order: A3, A1, A2
        TestData.sql("INSERT INTO t_gl_taxbalsheet (fid, forgid, faccounttableid, fbooktypeid) VALUES (0, 100, 7, 20)",
                "INSERT INTO t_gl_taxbalsheet_asset (fentryid, fid, frowid, fseq, fasset) VALUES"
                        + " (1, 0, 'A3', 1, 19), (2, 0, 'A1', 2, 11), (3, 0, 'A2', 3, 12)");
        // The expected rows match the first test, so totals follow the requested book type 10 and
        // not the reordered sheet of book type 20: 130 + 95 = 225 and 100 + 65 = 165.
        assertEquals("[[130.00, 100.00], [95.00, 65.00], [225.00, 165.00]]",
                new BalanceSheetDataHandler().handle(param("balancesheet", "assetentryentity", "asset")).toString());
    }

    @Test
    void totalOfTotalsIsComputedAfterTheTotalsItAddsUp() throws Exception {
        // row 4 (item 39) = total assets A3 (item 19) - A1 (item 11), whatever order the cells come in
        TestData.sql("INSERT INTO t_gl_taxbalsheet_asset (fentryid, fid, frowid, fseq, fasset) VALUES (14, 1, 'A4', 4, 39)",
                "INSERT INTO t_gl_taxreportexp (fid, forgid, faccounttableid, fbooktypeid, ftype, fbalrowid, fcolumnkey,"
                        + " fistotalrow, ffetchrule, fitemid, fsign) VALUES (20, 100, 7, 10, 'balancesheet', '4', '1', '1', 'sum', 19, '+'),"
                        + " (21, 100, 7, 10, 'balancesheet', '4', '1', '1', 'sum', 11, '-')");
        // Row 4 is 225 - 130 = 95 in column 1, the only column key that the two expression rows
        // name, so its second amount stays 0.
        assertEquals("[[130.00, 100.00], [95.00, 65.00], [225.00, 165.00], [95.00, 0]]",
                new BalanceSheetDataHandler().handle(param("balancesheet", "assetentryentity", "asset")).toString());
    }
}
