/*
 * Exercises the reciprocal check-and-repair units listed in ReciprocalDataRepairEnum. It covers
 * each unit's check query, its repair of every row a filter finds or only of selected rows, the
 * health-check task that runs all units, and the book filters the check requires. seed loads clean
 * data, and tests that need faults load reciprocal-fault.sql on top of it. The helpers build a
 * report filter, list the ids a check returns and read one value straight from the database.
 */
package kd.fi.gl.reciprocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.TestData;
import kd.fi.gl.checktools.ReciprocalCheckTask;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

class ReciprocalDataRepairTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/reciprocal.sql");
    }

    /**
     * Adds all four filter items even when a value is zero. The parameterized test passes zeros
     * for org, book type and account table, while a real org with a zero book type or account
     * table is rejected.
     */
    private static ReportQueryParam param(long org, long bookType, long accountTable, String checkType) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", org);
        filter.addFilterItem("booktype", bookType);
        filter.addFilterItem("accounttable", accountTable);
        filter.addFilterItem("checktype", checkType);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    private static List<Long> ids(IDataCheckAndRepairService unit, ReportQueryParam param) {
        List<Long> ids = new ArrayList<>();
        for (Row row : unit.queryCheckDataSet(param)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static BigDecimal value(String sql) throws Exception {
        try (Connection con = DB.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Reads only the first column of the first row, so each query passed here must yield a
            // single value.
            rs.next();
            return rs.getBigDecimal(1);
        }
    }

    /**
     * Each case gives a check code, the sorted comma-joined ids its check must find in the faulty
     * data, and a query with the value it must return after the repair.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "0 | 300 | select count(*) from t_gl_acccurrent where fid = 300 | 0",
        "1 | 301 | select count(*) from t_gl_acccurrent where fvchentryid = 311 and faccountid = 1122 | 1",
        "2 | 302 | select count(*) from t_gl_acccurrent where fvchentryid = 321 and fassgrpid = 5 | 1",
        "3 | 303 | select famountbal from t_gl_acccurrent where fvchentryid = 331 and famountfor = 50 | 50",
        "4 | 34 | select famountbalfor from t_gl_acccurrent where fvchentryid = 341 and fstatus = '0' | -60",
        "5 | 305 | select count(*) from t_gl_acccurrent where fid = 305 | 0",
        "6 | 306 | select count(*) from t_gl_acccurrent where fid = 306 and fstatus = '1' | 1",
        "7 | 308 | select famountbalfor from t_gl_acccurrent where fid = 308 and fstatus = '0' | 90",
        "8 | 309 | select sum(famountbalfor) from t_gl_acccurrent where fid in (309, 310) and fstatus = '0' | 70",
        "9 | 311,312 | select count(*) from t_gl_acccurrent where fid in (311, 312) and famountbalfor = famountfor and fstatus = '0' | 2",
        "10 | 210 | select famountbalfor from t_gl_acccurrent where fid = 313 and fstatus = '0' | 40"})
    void unitFindsItsFaultRepairsItAndThenFindsNothing(String code, String faulty, String sql, String expected)
            throws Exception {
        TestData.load("examples/reciprocal-fault.sql");
        IDataCheckAndRepairService unit = ReciprocalDataRepairEnum.getDataRepairEnumByCode(code).getRepairObj();
        ReportQueryParam param = param(0, 0, 0, code);
        // The ids are sorted as strings and joined with commas, so a multi-row result such as
        // 311,312 compares independently of query order. get throws if the check finds nothing.
        assertEquals(faulty, ids(unit, param).stream().map(String::valueOf).sorted().reduce((a, b) -> a + "," + b).get());
        String message = unit.repairByCondition(param);
        // A null or empty message counts as success, and any other text is shown as the failure
        // reason.
        assertTrue(message == null || message.isEmpty(), message);
        // After the repair the same check must report no rows.
        assertTrue(ids(unit, param).isEmpty());
        // compareTo ignores scale, so an expected 50 matches 50.00 read from the database.
        assertEquals(0, new BigDecimal(expected).compareTo(value(sql)));
    }

    @Test
    void accountErrorRebuildsTheRowWhenTheInitStateHoldsTheAccountsVersionId() throws Exception {
        // 1123 is a later version of 1122; the end init saved the book's version id in the state.
        TestData.load("examples/reciprocal-fault.sql");
        TestData.sql("INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccheck) VALUES (1123, 1122, '1122', 7, '1')",
                "UPDATE t_gl_reci_init_state SET faccountid = 1123 WHERE faccountid = 1122",
                "UPDATE t_gl_voucherentry SET faccountid = 1123 WHERE fentryid = 311");
        // An empty string is what repairSelected returns when the repair succeeds.
        assertEquals("", ReciprocalDataRepairEnum.ACCOUNTERROR.getRepairObj().repairSelected("1", List.of(301L)));
        // The rebuilt row carries account 1122 and amount 30, although the state and the voucher
        // entry hold the version id 1123.
        assertEquals(1, value("select count(*) from t_gl_acccurrent where fvchentryid = 311 and faccountid = 1122 and famount = 30").intValue());
    }

    @Test
    void healthCheckPassesOnCleanDataAndNamesEveryFailingUnit() throws Exception {
        // On clean data the task returns true and records no results.
        assertTrue(new ReciprocalCheckTask().execute());
        assertTrue(FIDataCheckUtil.getResults().isEmpty());

        TestData.load("examples/reciprocal-fault.sql");
        assertFalse(new ReciprocalCheckTask().execute());
        // The fourth column of the first result is a text that must name every unit's class, each
        // followed by a comma.
        String message = FIDataCheckUtil.getResults().get(0)[3];
        for (ReciprocalDataRepairEnum unit : ReciprocalDataRepairEnum.values()) {
            assertTrue(message.contains(unit.getClassName() + ","), unit.getClassName());
        }
    }

    @Test
    void checkNarrowsToTheGivenBookAndRequiresBookTypeAndAccountTable() throws Exception {
        TestData.load("examples/reciprocal-fault.sql");
        IDataCheckAndRepairService unit = ReciprocalDataRepairEnum.ACCOUNTERROR.getRepairObj();
        // Book type 10 with account table 7 is the book holding fault 301, and book type 11 finds
        // nothing.
        assertEquals(List.of(301L), ids(unit, param(100, 10, 7, "1")));
        assertTrue(ids(unit, param(100, 11, 7, "1")).isEmpty());
        assertThrows(KDBizException.class, () -> unit.queryCheckDataSet(param(100, 0, 7, "1")));
        assertThrows(KDBizException.class, () -> unit.queryCheckDataSet(param(100, 10, 0, "1")));
    }

    @Test
    void repairRefusesEmptyOrStaleSelectionAndBacksUpAndLogsWhatItChanges() throws Exception {
        TestData.load("examples/reciprocal-fault.sql");
        IDataCheckAndRepairService unit = ReciprocalDataRepairEnum.AMOUNTERROR.getRepairObj();
        // An empty selection is refused with a message and nothing is repaired.
        assertEquals("请选择需要修复的行", unit.repairSelected("3", List.of()));
        // 101 is not among the rows this check finds, so the whole selection is refused. The log
        // count below shows that neither refused call wrote anything.
        assertEquals("选择数据有误，请刷新后重新选择", unit.repairSelected("3", List.of(303L, 101L)));
        assertEquals(0, value("select count(*) from t_gl_reci_repair_log").intValue());

        assertEquals("", unit.repairSelected("3", List.of(303L)));
        // The backup row keeps famountfor as it was before the repair, 55. Case 3 above shows the
        // repaired row ends at 50.
        assertEquals(55, value("select famountfor from t_gl_acccurrent_bak where fid = 303").intValue());
        // One log row records check type 3 with status 1 and names the backup table.
        assertEquals(1, value("select count(*) from t_gl_reci_repair_log where fchecktype = '3' and fstatus = '1' "
                + "and fbackuptable = 't_gl_acccurrent_bak'").intValue());
    }
}
