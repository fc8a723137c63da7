/*
 * Exercises the subsidiary ledger export and the queries behind it against a test database that
 * each test rebuilds from a fixture script and then extends with its own SQL. The export path
 * builds a FilterInfo, adds one report column per key in COLUMNS, runs
 * ReportExporter.exportSubsidiary, then opens the workbook file named by the returned context's
 * download URL with POI and flattens every row of every sheet into one pipe-joined line. The
 * assertions read those lines as org, account, period, description, debit, credit, direction and
 * balance, and trace running balances, period and year totals, and batches of 1,000 rows. The
 * remaining tests call SubsiDiaryHelper for balances, assist groups and voucher checks, and
 * SubsiDiaryLeftQueryHelper for the dimension tree it writes into a form model.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.RecordingFormView;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.TestData;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.export.ReportExporter;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.util.SubsiDiaryLeftQueryHelper;

class ReportTest {

    /**
     * Field keys of the eight exported columns, each also used as its own caption; the tests'
     * expected lines hold these fields in this order.
     */
    private static final String[] COLUMNS = { "orgname", "accountnumber", "period", "desc", "debitlocal", "creditlocal", "dc", "endlocal" };

    @BeforeEach
    void setUp() throws Exception {
        // Reset comes before the load so rows an earlier test inserted with TestData.sql do not
        // leak into this one; each test then adds its own rows on top of the fixture.
        TestData.reset();
        TestData.load("examples/subsidiary.sql");
    }

    /**
     * Builds the shared query: org 100, book type 10, account table 7 and currency "basecurrency",
     * plus an inclusive period range given as period ids such as 2025001, which the fixtures write
     * as the year times 1,000 plus the period number (2024012 is period 12 of 2024).
     */
    private static FilterInfo filter(long start, long end) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 7L);
        filter.addFilterItem("startperiod", start);
        filter.addFilterItem("endperiod", end);
        filter.addFilterItem("currency", "basecurrency");
        return filter;
    }

    /**
     * Runs the export and returns every workbook row as one string of cell values joined by "|".
     * The exporter's context comes back through the one-slot array because the return value is
     * already the line list; callers that ignore the context pass a fresh array.
     */
    private static List<String> export(FilterInfo filter, Long[] orgs, ExportOption option, Context[] context) throws Exception {
        ReportList list = new ReportList();
        for (String key : COLUMNS) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            list.getColumns().add(column);
        }
        // The org ids go in as their own argument beside the filter's single org item; with two
        // ids the first test gets both orgs in one workbook.
        context[0] = ReportExporter.exportSubsidiary(filter, list, orgs, option);
        List<String> lines = new ArrayList<>();
        // The download URL is opened as a local file path, and try-with-resources closes the
        // workbook. Sheets are read in order, so lines from several sheets run on in one list.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File((String) context[0].query(ContextKey.DOWNLOAD_URL)))) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        // Numeric cells come back as doubles; BigDecimal.valueOf with
                        // stripTrailingZeros and toPlainString turns 260.0 into "260" and 0.0 into
                        // "0", which is how amounts appear in the expected lines. Every other cell
                        // is read as a string.
                        cells.add(cell.getCellType() == CellType.NUMERIC
                                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.getStringCellValue());
                    }
                    lines.add(String.join("|", cells));
                }
            }
        }
        return lines;
    }

    @Test
    void exportsTheSubsidiaryLedgerOfTwoOrgsInOneWorkbook() throws Exception {
        // Collects the listener's callbacks in arrival order, so the last assertion checks both
        // the org names and where the progress steps fall between them.
        List<String> progress = new ArrayList<>();
        ExportOption option = new ExportOption();
        option.setExportProgress(new ExportOption.ExportProgress() {
            @Override
            public void feedbackCustData(Map<String, Object> custData) {
                progress.add(String.valueOf(custData.get("orgName")));
            }

            @Override
            public void feedbackProgress(int total, int complete) {
                progress.add(complete + "/" + total);
            }
        });
        // Receives the context so the test can read the row count the exporter recorded.
        Context[] context = new Context[1];
        List<String> lines = export(filter(2025001L, 2025002L), new Long[] { 100L, 200L }, option, context);
        // The count is 36 while the workbook has 38 lines. The two lines before the data (the
        // joined org names, and the line at index 1) are not counted, but the grand total at index
        // 37 is.
        assertEquals(36, context[0].query(ContextKey.TOTAL_COUNT));
        assertEquals(38, lines.size());
        // The first line holds the org names joined by ";" in the order of the org id array.
        assertEquals("Alpha;Beta", lines.get(0));
        // Alpha's cash: opening, running balance per voucher, period and year totals; the saved-only voucher is left out
        assertEquals(List.of("Alpha|1001|2025001|期初余额|0|0|1|200", "Alpha|1001|2025001|loan|100|0|1|300",
                "Alpha|1001|2025001|sale|0|40|1|260", "Alpha|1001|2025001|本期合计|100|40|1|260",
                "Alpha|1001|2025001|本年累计|100|40|1|260", "Alpha|1001|2025002|loan|50|0|1|310",
                "Alpha|1001|2025002|sale|0|70|1|240", "Alpha|1001|2025002|本期合计|50|70|1|240",
                "Alpha|1001|2025002|本年累计|150|110|1|240"), lines.subList(2, 11));
        // a credit balance on a credit account shows as a positive amount with direction -1
        assertEquals("Alpha|2202|2025002|本年累计|0|150|-1|150", lines.get(24));
        // Beta has no voucher in 2025002: the period still gets its total rows
        assertEquals("Beta|1001|2025002|本年累计|30|0|1|30", lines.get(30));
        // The grand total comes last, with empty org, account and period fields.
        assertEquals("|||本期总合计|290|290|1|200", lines.get(37));
        // Each org reports its name and then 0/100 and 100/100, so progress is counted per org on
        // a scale of 100 rather than in rows.
        assertEquals(List.of("Alpha", "0/100", "100/100", "Beta", "0/100", "100/100"), progress);
    }

    @Test
    void balanceAgainstTheAccountDirectionFlipsUnlessTheOrgShowsByAccountDirection() throws Exception {
        // Turns the 200 opening of Alpha's cash into −500, a credit balance on a debit account.
        TestData.sql("UPDATE t_gl_balance SET fbeginlocal = -500 WHERE fid = 101");
        List<String> flipped = export(filter(2025001L, 2025001L), new Long[] { 100L }, new ExportOption(), new Context[1]);
        // Without the parameter each balance shows its size with direction −1: −500, then −500 +
        // 100 = −400, then −400 − 40 = −440, which read as 500, 400 and 440.
        assertEquals(List.of("Alpha|1001|2025001|期初余额|0|0|-1|500", "Alpha|1001|2025001|loan|100|0|-1|400",
                "Alpha|1001|2025001|sale|0|40|-1|440"), flipped.subList(2, 5));
        // Sets showbyaccountdc for org 100 only; the same export then keeps direction 1 and writes
        // the balances with their sign.
        TestData.sql("INSERT INTO t_bas_sysparam (fappid, forgid, fkey, fvalue) VALUES ('gl', 100, 'showbyaccountdc', 'true')");
        List<String> signed = export(filter(2025001L, 2025001L), new Long[] { 100L }, new ExportOption(), new Context[1]);
        assertEquals(List.of("Alpha|1001|2025001|期初余额|0|0|1|-500", "Alpha|1001|2025001|loan|100|0|1|-400",
                "Alpha|1001|2025001|sale|0|40|1|-440"), signed.subList(2, 5));
        // the grand total is signed: opening -500 plus debits 140 less credits 140
        assertEquals("|||本期总合计|140|140|-1|500", signed.get(signed.size() - 1));
    }

    @Test
    void yearTotalsRestartInANewYear() throws Exception {
        // Adds period 2024012 ahead of 2025001 and moves Alpha's book to start there. It also
        // gives Alpha a December voucher debiting cash 10, plus a balance row from 2024012 to
        // 2025001 that opens at 190 and closes at 200.
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES (2024012, '202412', 2024, 12, 1, '2024-12-01', '2024-12-31')",
                "UPDATE t_bd_accountbooks SET fstartperiodid = 2024012 WHERE forgid = 100",
                "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate) VALUES (7, 100, 10, 2024012, 'C', 'V000', 1, '2024-12-20')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription) VALUES (71, 7, 1001, 1, 10, 10, '1', 'deposit')",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fbeginlocal, fdebitlocal, fyeardebitlocal, fendlocal)"
                        + " VALUES (111, 100, 10, 2024012, 2025001, 1001, 7, 1, 190, 10, 10, 200)");
        List<String> lines = export(filter(2024012L, 2025001L), new Long[] { 100L }, new ExportOption(), new Context[1]);
        // The opening row now belongs to 2024012, so 2025001 has none, and its running balance
        // carries on from 200 to 300 and then 260. December's year total is 10. January's year
        // total is 100, not 110, because the year changed.
        assertEquals(List.of("Alpha|1001|2024012|期初余额|0|0|1|190", "Alpha|1001|2024012|deposit|10|0|1|200",
                "Alpha|1001|2024012|本期合计|10|0|1|200", "Alpha|1001|2024012|本年累计|10|0|1|200",
                "Alpha|1001|2025001|loan|100|0|1|300", "Alpha|1001|2025001|sale|0|40|1|260",
                "Alpha|1001|2025001|本期合计|100|40|1|260", "Alpha|1001|2025001|本年累计|100|40|1|260"), lines.subList(2, 10));
    }

    @Test
    void runningBalanceAndTotalsCarryOverTheBatchBoundary() throws Exception {
        // the transformer takes 1,000 rows at a time: 1,200 more cash entries cut the cash group
        int n = 1200;
        // Voucher 8 gives Beta 1,200 cash entries of 1 each, with entry ids 1001 to 2200 from H2's
        // SYSTEM_RANGE column X. The cash balance row 107 is raised to match: 30 + 1200 = 1230.
        TestData.sql("INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate) VALUES (8, 200, 10, 2025001, 'C', 'V002', 1, '2025-01-25')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription)"
                        + " SELECT 1000 + \"X\", 8, 1001, 1, 1, 1, '1', 'bulk' FROM SYSTEM_RANGE(1, " + n + ")",
                "UPDATE t_gl_balance SET fdebitlocal = 30 + " + n + ", fyeardebitlocal = 30 + " + n + ", fendlocal = 30 + " + n + " WHERE fid = 107");
        List<String> lines = export(filter(2025001L, 2025002L), new Long[] { 200L }, new ExportOption(), new Context[1]);
        assertEquals(n + 15, lines.size());
        for (int i = 1; i <= n; i++) {
            // Entry i sits at index 3 + i with balance 30 + i, so the running balance keeps
            // counting across the cut after the first 1,000 rows instead of restarting.
            assertEquals("Beta|1001|2025001|bulk|1|0|1|" + (30 + i), lines.get(3 + i));
        }
        int end = 30 + n;
        // After the bulk rows come January's totals at 1230, then February's totals, which carry
        // 1230 with no new debit, then the payable group opening at 0.
        assertEquals(List.of("Beta|1001|2025001|本期合计|" + end + "|0|1|" + end, "Beta|1001|2025001|本年累计|" + end + "|0|1|" + end,
                "Beta|1001|2025002|本期合计|0|0|1|" + end, "Beta|1001|2025002|本年累计|" + end + "|0|1|" + end,
                "Beta|2202|2025001|期初余额|0|0|0|0"), lines.subList(n + 4, n + 9));
        // Grand total: debits 1230, credits 30, and a balance of 1230 − 30 = 1200.
        assertEquals("|||本期总合计|" + end + "|30|1|" + n, lines.get(n + 14));
    }

    @Test
    void chosenAccountsAnOrgWithoutVouchersAndBatchesCutOnAnAccountsLastVoucherOfAPeriod() throws Exception {
        // Gamma has only an opening balance; 999 Beta and 998 Alpha cash entries end the two 1,000-row batches on cash's
        // last January voucher: Beta's cash has no more, Alpha's goes on in February
        TestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (300, 'C', 'Gamma')",
                "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fperiodtypeid, faccounttableid) VALUES (3000, 300, 10, 1, 2025001, 2025002, 1, 7)",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fbeginlocal, fendlocal) VALUES (301, 300, 10, 2025001, 999999999, 1001, 7, 1, 500, 500)",
                "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate) VALUES (8, 200, 10, 2025001, 'C', 'V002', 1, '2025-01-25'), (9, 100, 10, 2025001, 'C', 'V009', 1, '2025-01-15'),"
                        + " (10, 300, 10, 2025002, 'C', 'V010', 1, '2025-02-05')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription) VALUES (5000, 10, 1001, 1, 5, 5, '1', 'fee')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription)"
                        + " SELECT 1000 + \"X\", 8 + \"X\" / 1000, 1001, 1, 1, 1, '1', 'bulk' FROM SYSTEM_RANGE(1, 1997)",
                "UPDATE t_gl_balance SET fyeardebitlocal = fyeardebitlocal + CASE fid WHEN 107 THEN 999 ELSE 998 END WHERE fid IN (101, 107)");
        FilterInfo filter = filter(2025001L, 2025002L);
        DynamicObjectCollection accounts = new DynamicObjectCollection();
        // The account filter holds the loaded cash and payable accounts, which keeps the
        // receivable out of the export.
        accounts.add(BusinessDataServiceHelper.loadSingle(1001L, "bd_accountview"));
        accounts.add(BusinessDataServiceHelper.loadSingle(2202L, "bd_accountview"));
        filter.addFilterItem("account", accounts);
        List<String> lines = export(filter, new Long[] { 100L, 200L, 300L }, new ExportOption(), new Context[1]);
        // Alpha 1,014 rows (no receivable), Beta 1,011 (none of Alpha's cut cash carried over), Gamma 6, the grand total
        assertEquals(2034, lines.size());
        // Beta's cash year total is 30 + 999 = 1029, and it stays 1029 in February, where the
        // account has no voucher.
        assertEquals(List.of("Beta|1001|2025001|本年累计|1029|0|1|1029", "Beta|1001|2025002|本年累计|1029|0|1|1029"),
                List.of(lines.get(2018), lines.get(2020)));
        // Alpha's cash debits are 100 + 998 = 1098, giving a balance of 200 + 1098 − 40 = 1258.
        // February adds 50 to reach 1308 and takes off 70 to reach 1238, with a year debit of 1098
        // + 50 = 1148.
        assertEquals(List.of("Alpha|1001|2025001|本期合计|1098|40|1|1258", "Alpha|1001|2025001|本年累计|1098|40|1|1258",
                "Alpha|1001|2025002|loan|50|0|1|1308", "Alpha|1001|2025002|sale|0|70|1|1238", "Alpha|1001|2025002|本期合计|50|70|1|1238",
                "Alpha|1001|2025002|本年累计|1148|110|1|1238"), lines.subList(1003, 1009));
        // Gamma opens at 500, gets empty January totals and reaches 505 with the fee. The grand
        // total adds debits 1148 + 1029 + 5 = 2182 and credits 110 + 150 + 30 = 290. Its balance
        // is the sum of signed balances: 1238 + 1029 + 505 − 150 − 30 = 2592.
        assertEquals(List.of("Gamma|1001|2025001|期初余额|0|0|1|500", "Gamma|1001|2025001|本期合计|0|0|1|500",
                "Gamma|1001|2025001|本年累计|0|0|1|500", "Gamma|1001|2025002|fee|5|0|1|505", "Gamma|1001|2025002|本期合计|5|0|1|505",
                "Gamma|1001|2025002|本年累计|5|0|1|505", "|||本期总合计|2182|290|1|2592"), lines.subList(2027, 2034));
    }

    @Test
    void aGroupResumedByOneBatchIsNotFlushedAgainAfterTheNext() throws Exception {
        // Beta's three batches: cash's 1,000 January rows; cash's February row and 999 receivable rows of January; payable
        TestData.sql("INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate) VALUES"
                        + " (8, 200, 10, 2025001, 'C', 'V002', 1, '2025-01-25'), (9, 200, 10, 2025002, 'C', 'V003', 1, '2025-02-05')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fassgrpid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription)"
                        + " SELECT 1000 + \"X\", 8, CASE WHEN \"X\" < 1000 THEN 1001 ELSE 1122 END, CASE WHEN \"X\" < 1000 THEN 0 ELSE 901 END,"
                        + " 1, 1, 1, '1', 'bulk' FROM SYSTEM_RANGE(1, 1998)",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription) VALUES (91, 9, 1001, 1, 5, 5, '1', 'fee')",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid) VALUES (109, 200, 10, 2025001, 999999999, 1122, 7, 1, 901)",
                "UPDATE t_gl_balance SET fyeardebitlocal = fyeardebitlocal + 999 WHERE fid IN (107, 109)");
        List<String> lines = export(filter(2025001L, 2025002L), new Long[] { 200L }, new ExportOption(), new Context[1]);
        // the receivable, cut at the end of the second batch, is flushed by the third; the cash resumed before is not again
        assertEquals(List.of("Beta|1001|2025002|本年累计|1034|0|1|1034", "Beta|1122|2025001|期初余额|0|0|0|0", "Beta|1122|2025001|bulk|1|0|1|1"),
                lines.subList(1007, 1010));
        // The receivable ends January at 999 and carries that through February; only after it does
        // the payable start.
        assertEquals(List.of("Beta|1122|2025001|本期合计|999|0|1|999", "Beta|1122|2025001|本年累计|999|0|1|999", "Beta|1122|2025002|本期合计|0|0|1|999",
                "Beta|1122|2025002|本年累计|999|0|1|999", "Beta|2202|2025001|期初余额|0|0|0|0"), lines.subList(2008, 2013));
        // There are 2,019 lines in all. The grand total has debits 1034 + 999 = 2033, credits 30,
        // and a balance of 2033 − 30 = 2003.
        assertEquals(List.of(2019, "|||本期总合计|2033|30|1|2003"), List.of(lines.size(), lines.get(2018)));
        // periods without vouchers hidden: the cash's January, parked by the first batch, still gets its totals
        FilterInfo filter = filter(2025001L, 2025002L);
        // nozeroperiod asks for periods without vouchers to be left out.
        filter.addFilterItem("nozeroperiod", true);
        lines = export(filter, new Long[] { 200L }, new ExportOption(), new Context[1]);
        // The 5 fee moves the cash balance from 1029 to 1034 in February.
        assertEquals(List.of("Beta|1001|2025001|本期合计|1029|0|1|1029", "Beta|1001|2025001|本年累计|1029|0|1|1029", "Beta|1001|2025002|fee|5|0|1|1034"),
                lines.subList(1003, 1006));
        // and the receivable, flushed by the third batch, gets no rows for February, where it has no voucher
        assertEquals(List.of("Beta|1122|2025001|本年累计|999|0|1|999", "Beta|2202|2025001|期初余额|0|0|0|0"), lines.subList(2009, 2011));
    }

    @Test
    void aGroupParkedInTheLastPeriodOfAYearRestartsItsYearTotalsInTheNext() throws Exception {
        // Beta from 2024012: cash's January row and 999 receivable rows of December fill the first batch, payable starts the second
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES (2024012, '202412', 2024, 12, 1, '2024-12-01', '2024-12-31')",
                "UPDATE t_bd_accountbooks SET fstartperiodid = 2024012 WHERE forgid = 200",
                "INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate) VALUES (8, 200, 10, 2024012, 'C', 'V000', 1, '2024-12-20')",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fassgrpid, fcurrencyid, foriginaldebit, flocaldebit, fentrydc, fdescription)"
                        + " SELECT 1000 + \"X\", 8, 1122, 901, 1, 1, 1, '1', 'bulk' FROM SYSTEM_RANGE(1, 999)",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid, fdebitlocal, fyeardebitlocal, fendlocal)"
                        + " VALUES (109, 200, 10, 2024012, 999999999, 1122, 7, 1, 901, 999, 999, 999)");
        List<String> lines = export(filter(2024012L, 2025002L), new Long[] { 200L }, new ExportOption(), new Context[1]);
        // December's year total is 999. In 2025001 and 2025002 the year debit starts again at 0,
        // while the balance stays 999.
        assertEquals(List.of("Beta|1122|2024012|本年累计|999|0|1|999", "Beta|1122|2025001|本期合计|0|0|1|999", "Beta|1122|2025001|本年累计|0|0|1|999",
                "Beta|1122|2025002|本期合计|0|0|1|999", "Beta|1122|2025002|本年累计|0|0|1|999"), lines.subList(1011, 1016));
    }

    /**
     * Reads the named fields of every row, writing BigDecimal amounts without trailing zeros and
     * anything else through String.valueOf, so a null field reads "null". The lines are then
     * sorted, so the assertions do not depend on the DataSet's row order.
     */
    private static List<String> rows(DataSet dataSet, String... fields) {
        List<String> rows = new ArrayList<>();
        dataSet.forEach(row -> {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                Object v = row.get(field);
                values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            rows.add(String.join("|", values));
        });
        rows.sort(null);
        return rows;
    }

    /**
     * The shared filter plus a flexible filter item on assist field f0001 with no value, which
     * brings that dimension into the query.
     */
    private static FilterInfo customerFilter() {
        FilterInfo filter = filter(2025001L, 2025002L);
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", null));
        return filter;
    }

    @Test
    void balancesOfAFilterWithAssistDimensionsKeepOnlyTheAccountsThatCarryThem() {
        // A selection list with aliases; rows reads each column back by its alias.
        String sel = "assgrp.id assgrp, account.number number, debitlocal, endlocal";
        // Both balances are for account 1122, under groups 901 and 902.
        assertEquals(List.of("901|1122|40|40", "902|1122|70|70"), rows(SubsiDiaryHelper.getBalance(customerFilter(), sel, null),
                "assgrp", "number", "debitlocal", "endlocal"));
        // named assist groups narrow the balances; the period range is the given one
        assertEquals(List.of("902|1122|70|70"), rows(SubsiDiaryHelper.getBalance(customerFilter(), sel, List.of(902L),
                2025002L, 2025002L), "assgrp", "number", "debitlocal", "endlocal"));
    }

    @Test
    void dimensionValuesMapToTheirAssistGroupsAndTheirVouchers() {
        FilterInfo filter = customerFilter();
        // Maps the flex field to a pair of a type string and an empty value set, the shape
        // assToAssgrp takes for its assist argument.
        Map<String, Tuple2<String, Set<Object>>> assist = Map.of("f0001", new Tuple2<>("type_bd", Set.of()));
        // The value 802 of f0001 maps to assist group 902, read back from the result's columns
        // f0001 and hg.
        assertEquals(List.of("802|902"), rows(SubsiDiaryHelper.assToAssgrp(filter, Map.of("f0001", 802L), assist), "f0001", "hg"));
        // "0" chooses no value: one row without value and group, nothing queried
        assertEquals(List.of("null|0"), rows(SubsiDiaryHelper.assToAssgrp(filter, Map.of("f0001", "0"), assist), "f0001", "hg"));
        // Group 902 has a voucher within 2025001 to 2025002.
        assertTrue(SubsiDiaryHelper.isExistVoucher(filter, List.of(902L)));
        // Adding endperiod again narrows the range to 2025001 alone, and the check turns false, so
        // the voucher of group 902 is booked in 2025002.
        filter.addFilterItem("endperiod", 2025001L);
        assertFalse(SubsiDiaryHelper.isExistVoucher(filter, List.of(902L)));
    }

    @Test
    void assistColumnsFollowTheDisplayPropertyOfTheirType() throws Exception {
        // Sets display property '3' on every assist type.
        TestData.sql("UPDATE t_bd_asstacttype SET fdisplayprop = '3'");
        List<AbstractReportColumn> columns = new ArrayList<>();
        // Fills the list with the columns for the filter's f0001 dimension.
        SubsiDiaryHelper.createAccountancyTypeColumns(columns, customerFilter());
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            ReportColumn column = (ReportColumn) c;
            shown.add(column.getFieldKey() + "|" + column.getFieldType() + "|" + column.getCaption() + "|" + column.isFreeze());
        }
        // Display property 3 yields two columns: the number as a frozen base data property, and
        // the value itself as an unfrozen base data column. Their captions join the type name with
        // 编码 and 名称.
        assertEquals(List.of("f0001.number|basedataprop|Customer编码|true", "f0001|basedata|Customer名称|false"), shown);
    }

    @Test
    void dimensionTreeHoldsTheValuesWithBalancesUnderTheirParents() throws Throwable {
        // Adds a second dimension, f0002, whose values come from the bos_org entity. It also adds
        // a group 300 with children 310, 320 and 330 in structure view 15, account 1221 carrying
        // that dimension, groups 903 to 905 for the three children, and balances only for 903 and
        // 904.
        TestData.sql("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (10, 'bos_org')",
                "INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) VALUES (2, 'ZZ', 'Org', 'f0002', '1', 10)",
                "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (300, 'G', 'Group'), (310, 'G1', 'East'), (320, 'G2', 'West'), (330, 'G3', 'North')",
                "INSERT INTO t_org_structure (fid, forgid, fviewid, fisleaf, fparentid, flevel, flongnumber) VALUES (1, 300, 15, '0', 0, 1, 'G'),"
                        + " (2, 310, 15, '1', 300, 2, 'G!G1'), (3, 320, 15, '1', 300, 2, 'G!G2'), (4, 330, 15, '1', 300, 2, 'G!G3')",
                "INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, faccounttableid, fstartdate, fenddate) VALUES (1221, 1221, '1221', 'Other', 7, '2000-01-01', '2999-12-31')",
                "INSERT INTO t_bd_accountcheckitem (fentryid, fid, fasstactitemid) VALUES (2, 1221, 2)",
                "INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (903, 903, 'f0002', 310), (904, 904, 'f0002', 320), (905, 905, 'f0002', 330)",
                "INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid,"
                        + " fdebitlocal, fendlocal) VALUES (109, 100, 10, 2025001, 999999999, 1221, 7, 1, 903, 15, 15), (110, 100, 10, 2025002, 999999999, 1221, 7, 1, 904, 25, 25)");
        FilterInfo filter = filter(2025001L, 2025002L);
        filter.getFlexFilterItems().add(new FilterItemInfo("f0002", null));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        SubsiDiaryLeftQueryHelper helper = new SubsiDiaryLeftQueryHelper();
        // With showType "2", entity bos_org and alias f0002, the helper returns the tree as a
        // DataSet that the next call turns into entry rows.
        DataSet tree = helper.getLeftSet(param, Map.of("showType", "2", "entityId", "bos_org", "treeAlias", "f0002"), true);
        AbstractFormDataModel model = new AbstractFormDataModel() {
        };
        RecordingFormView view = new RecordingFormView(model);
        // Writes the tree into the model's treeentryentity through the setter's fields pid, id,
        // org and level, with the map naming which tree column feeds org and level. The view
        // records which entry was refreshed.
        helper.createMulTreeValue(tree, new TableValueSetter("pid", "id", "org", "level"), model, Map.of("org", "f0002", "level", "level"), view);

        List<Map<String, Object>> nodes = model.getEntryRows("treeentryentity");
        // Three nodes: the group and the two children with balances.
        assertEquals(3, nodes.size());
        Map<String, Object> root = nodes.stream().filter(n -> Long.valueOf(300L).equals(n.get("org"))).findFirst().get();
        // The root has parent 0 and level 1, as in its structure row.
        assertEquals(0L, root.get("pid"));
        assertEquals(1, root.get("level"));
        // North has no balance: only East and West hang under the group
        assertEquals(List.of("310|2", "320|2"), nodes.stream().filter(n -> n.get("pid").equals(root.get("id")))
                .map(n -> n.get("org") + "|" + n.get("level")).sorted().toList());
        // The helper ends the model's init and updates only the tree entry on the view.
        assertTrue(model.isInitEnded());
        assertEquals(List.of("treeentryentity"), view.updatedKeys);
    }

    /** Each node of the tree entry the form fills from the helper's tree, as "name>parent's name". */
    private static List<String> parents(SubsiDiaryLeftQueryHelper helper, DataSet tree, String name) {
        // An empty anonymous subclass is enough for the model the helper fills.
        AbstractFormDataModel model = new AbstractFormDataModel() {
        };
        helper.createMulTreeValue(tree, new TableValueSetter("pid", "id", "name"), model, Map.of("name", name), new RecordingFormView(model));
        List<Map<String, Object>> nodes = model.getEntryRows("treeentryentity");
        Map<Object, Object> names = new HashMap<>();
        // putIfAbsent keeps the first name seen for each id, so names maps every node id to its
        // own name.
        nodes.forEach(n -> names.putIfAbsent(n.get("id"), n.get("name")));
        // A root's parent id matches no node, so it reads "null". distinct folds repeats of the
        // same pair, which the two-dimension case produces.
        return nodes.stream().map(n -> n.get("name") + ">" + names.get(n.get("pid"))).distinct().sorted().toList();
    }

    @Test
    void groupingStandardAndAdminOrgTreesHangTheValuesUnderTheirParents() throws Throwable {
        // Creates customer groups All, Retail and Wholesale. Under standard 1, customer 801 is in
        // Retail and 802 in Wholesale; under standard 2, 801 is in Wholesale.
        TestData.sql("INSERT INTO t_bd_customergroup (fid, fnumber, fname, fparentid, fisleaf, flevel, flongnumber) VALUES"
                        + " (50, 'A', 'All', 0, '0', 1, 'A'), (51, 'R', 'Retail', 50, '1', 2, 'A.R'), (52, 'W', 'Wholesale', 50, '1', 2, 'A.W')",
                "INSERT INTO t_bd_customergroupdetail (fid, fgroupid, fcustomerid, fstandardid) VALUES (1, 51, 801, 1), (2, 52, 802, 1), (3, 52, 801, 2)");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(customerFilter());
        SubsiDiaryLeftQueryHelper helper = new SubsiDiaryLeftQueryHelper();
        // With standardId "1" only the standard-1 links count, so Cust One hangs only under
        // Retail.
        assertEquals(List.of("All>null", "Cust One>Retail", "Cust Two>Wholesale", "Retail>All", "Wholesale>All"), parents(helper, helper.getLeftSet(param,
                Map.of("showType", "2", "entityId", "bd_customer", "treeAlias", "f0001", "standardId", "1"), true), "treename"));
        // with a second dimension the group nodes repeat in each block of its values, each block with its own ids
        TestData.sql("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (10, 'bos_org')",
                "INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) VALUES (2, 'ZZ', 'Org', 'f0002', '1', 10)",
                "INSERT INTO t_bd_accountcheckitem (fentryid, fid, fasstactitemid) VALUES (2, 1122, 2)",
                "INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (911, 901, 'f0002', 100), (912, 902, 'f0002', 200)");
        // The added f0002 dimension comes from bos_org, is carried by account 1122, and maps
        // groups 901 and 902 to orgs 100 and 200. A fresh param holds a filter with both
        // dimensions.
        ReportQueryParam twoDimensions = new ReportQueryParam();
        twoDimensions.setFilter(customerFilter());
        twoDimensions.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0002", null));
        // The pairs match the single-dimension tree once parents collapses the repeated blocks.
        assertEquals(List.of("All>null", "Cust One>Retail", "Cust Two>Wholesale", "Retail>All", "Wholesale>All"), parents(helper, helper.getLeftSet(twoDimensions,
                Map.of("showType", "2", "entityId", "bd_customer", "treeAlias", "f0001", "standardId", "1"), true), "treename"));
        // the same dimension read as admin orgs: 801 and 802 under 800 in the admin view (1)
        TestData.sql("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (11, 'bos_adminorg')", "UPDATE t_bd_asstacttype SET fvaluesourceid = 11",
                "INSERT INTO t_org_structure (fid, forgid, fviewid, fisleaf, fparentid, flevel, flongnumber) VALUES (1, 800, 1, '0', 0, 1, 'H'),"
                        + " (2, 801, 1, '1', 800, 2, 'H!1'), (3, 802, 1, '1', 800, 2, 'H!2')");
        // The value source now points to bos_adminorg, with nodes 800, 801 and 802 in view 1. The
        // tree is named by f0001 values, which gives ids instead of names.
        assertEquals(List.of("800>null", "801>800", "802>800"), parents(helper, helper.getLeftSet(param,
                Map.of("showType", "2", "entityId", "bos_adminorg", "treeAlias", "f0001"), true), "f0001"));
    }

    @Test
    void aFilterWithoutDimensionsHasNoTree() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter(2025001L, 2025002L));
        // With no flexible filter item there is no dimension, and getLeftSet returns null instead
        // of an empty set.
        assertNull(new SubsiDiaryLeftQueryHelper().getLeftSet(param, Map.of(), true));
    }

    @Test
    void aRowPoolNeverOpenedClosesWithItsThread() {
        // The pool is created and dropped without use; the test passes if closing the current
        // thread context afterwards throws nothing.
        new RecyclableRowStorage();
        ThreadContext.getCurrent().close();
    }
}
