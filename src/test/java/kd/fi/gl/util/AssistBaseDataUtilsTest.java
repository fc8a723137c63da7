/*
 * Checks the assist-group helpers of FlexUtils, the account filters of AccountUtils, master ids of
 * base data and the org filter added to an F7 picker. The groups are backed by t_gl_assist with
 * its _bd and _txt value tables. Every test reloads examples/assist.sql, and some insert balances,
 * vouchers or accounts on top. Group ids returned by saveFlexData feed the balance and voucher
 * rows that the ORM filter tests query. Results are checked through direct SQL counts, ORM selects
 * and DataSet ids.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORMQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.accsys.AccountBookInfo;

class AssistBaseDataUtilsTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/assist.sql");
    }

    /**
     * Returns the first column of the first row, or -1 when the query returns no row.
     */
    private static long count(String sql) {
        return DB.query(DBRoute.of("gl"), sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void sameDimensionValuesGiveOneAssistGroup() {
        // The two-argument call with true is expected to store base data by master id: 501 is kept
        // as 500, the master id that getMasterId reports for bd_customer 501.
        long hg = FlexUtils.saveFlexData(Map.of("f0001", 501L, "f0003", "north"), true);
        // Asking again with master 500, the same text and an unknown field name must return the
        // same group, so unknown fields are ignored and equal values reuse a group.
        assertEquals(hg, FlexUtils.saveFlexData(Map.of("f0001", 500L, "f0003", "north", "nosuch", 1L)));
        assertNotEquals(hg, FlexUtils.saveFlexData(Map.of("f0001", 500L)));
        // An empty map gives group 0 and writes nothing, which is why only two groups are counted
        // next.
        assertEquals(0L, FlexUtils.saveFlexData(Map.of()));
        assertEquals(2, count("SELECT COUNT(*) FROM t_gl_assist"));
        assertEquals(500L, count("SELECT fassval FROM t_gl_assist_bd WHERE fid = " + hg));
        assertEquals(1, count("SELECT COUNT(*) FROM t_gl_assist_txt WHERE fassval = 'north' AND fid = " + hg));
    }

    @Test
    void batchSaveGivesOneGroupPerCombinationAndReadsDimensionMetadata() {
        // A LinkedHashMap keeps the field order, which fixes the order of the returned ids. The
        // mutable lists let the call rewrite the values in place.
        Map<String, List<Object>> values = new LinkedHashMap<>();
        values.put("f0002", new ArrayList<>(List.of(401L, 402L)));
        values.put("f0003", new ArrayList<>(List.of("a", "b")));
        values.put("f0001", new ArrayList<>());
        // 2 suppliers × 2 texts give 4 groups; the empty list for f0001 is expected to add no
        // dimension rather than cut the product to zero.
        List<Long> ids = FlexUtils.batchSaveFlexData(values, true);
        assertEquals(4, ids.size());
        // Supplier 401 is replaced in the caller's list by its master 400, and 402 is its own
        // master.
        assertEquals(List.of(400L, 402L), values.get("f0002"));
        // The first id belongs to the first combination, supplier 400 with text "a".
        assertEquals(ids.get(0), FlexUtils.saveFlexData(Map.of("f0002", 400L, "f0003", "a")));
        assertEquals(4, count("SELECT COUNT(DISTINCT fid) FROM t_gl_assist_bd"));
        assertEquals("bd_supplier", FlexUtils.getEntity("f0002"));
        assertEquals("f0003", FlexUtils.batchGetFlexFields(List.of(3L)).get(3L));
        assertNull(FlexUtils.getFlexProperty("nosuch"));
    }

    /**
     * Selects the given fields followed by the assist columns that the builder returned, under the
     * builder's filters, ordered by id. Each row therefore ends with one value per assist field.
     */
    private static List<Object[]> select(Triple<MainEntityType, List<QFilter>, List<String>> orm, String fields) {
        return ORMQuery.select(orm.getLeft(), fields + "," + String.join(",", orm.getRight()),
                orm.getMiddle().toArray(new QFilter[0]), "id", -1).rows;
    }

    @Test
    void assistFiltersFindTheBalancesAndVoucherEntriesOfAGroup() throws Exception {
        long hg = FlexUtils.saveFlexData(Map.of("f0001", 500L, "f0003", "north"));
        long other = FlexUtils.saveFlexData(Map.of("f0001", 600L));
        TestData.sql("INSERT INTO t_gl_balance (fid, fassgrpid) VALUES (1, " + hg + "), (2, " + other + "), (3, 0)",
                "INSERT INTO t_gl_voucher (fid) VALUES (9)",
                "INSERT INTO t_gl_voucherentry (fentryid, fid, fassgrpid) VALUES (91, 9, " + other + "), (92, 9, " + hg + ")");
        ReportQueryParam param = new ReportQueryParam();
        // The value set {500, 700} matches group hg only, because the other group holds 600.
        param.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(500L, 700L)));
        // An empty value set does not filter, but it still adds f0003's column, which is why the
        // row ends with "north".
        param.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0003", Set.of()));
        List<Object[]> rows = select(FlexUtils.buildDynamicORMAssistOnBalance(param, "gl_balance", true), "id");
        assertEquals(1, rows.size());
        assertArrayEquals(new Object[] { 1L, 500L, "north" }, rows.get(0));
        rows = select(FlexUtils.buildDynamicORMAssistOnVoucher(param), "entries.id");
        assertArrayEquals(new Object[] { 92L, 500L, "north" }, rows.get(0));
        assertEquals(1, rows.size());

        // With false and no filter values, all three balances come back. A balance whose group
        // lacks f0003, such as balance 2, gets null in that column.
        Triple<MainEntityType, List<QFilter>, List<String>> all = FlexUtils.buildDynamicORMAssistOnBalance(List.of("f0003"), "gl_balance", false);
        assertEquals(List.of("assgrp_f0003.assval assval"), all.getRight());
        rows = select(all, "id");
        assertEquals(3, rows.size());
        assertArrayEquals(new Object[] { 2L, null }, rows.get(1));
        // The dynamic assist property must not remain on the cached gl_balance metadata after the
        // build.
        assertNull(EntityMetadataCache.getDataEntityType("gl_balance").getProperty("assgrp_f0003"));
    }

    private static Set<Long> ids(DataSet ds) {
        // TreeSet sorts the ids so the sets compare regardless of row order.
        Set<Long> ids = new TreeSet<>();
        ds.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    @Test
    void validAccountsLeaveOutDisabledOutOfDateAndOnRequestNonLeafAccounts() throws Exception {
        // Account 1001 is valid and a leaf, 1002 is disabled, 1003 is not a leaf, 1004 ends
        // 2025-01-10 before the period's end of 2025-01-31, 1005 is in account table 8 and 1006
        // starts in March.
        TestData.sql("INSERT INTO t_bd_period (fid, fenddate) VALUES (2025001, DATE '2025-01-31')",
                "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, faccounttableid) VALUES (1000, 100, 10, 7)",
                "INSERT INTO t_bd_account (fid, fnumber, faccounttableid, fenable, fisleaf, fstartdate, fenddate) VALUES "
                        + "(1001, '1001', 7, '1', '1', DATE '2024-01-01', DATE '2999-12-31'), (1002, '1002', 7, '0', '1', DATE '2024-01-01', DATE '2999-12-31'),"
                        + "(1003, '1003', 7, '1', '0', DATE '2024-01-01', DATE '2999-12-31'), (1004, '1004', 7, '1', '1', DATE '2020-01-01', DATE '2025-01-10'),"
                        + "(1005, '1005', 8, '1', '1', DATE '2024-01-01', DATE '2999-12-31'), (1006, '1006', 7, '1', '1', DATE '2025-03-01', DATE '2999-12-31')");
        // false keeps non-leaf 1003; true on the next line keeps only leaf 1001.
        assertEquals(Set.of(1001L, 1003L), AccountUtils.getAccountIdSet(100L, 7L, 2025001L, false, null));
        assertEquals(Set.of(1001L), AccountUtils.getAccountIdSet(100L, 7L, 2025001L, true, null));
        // With no date the test expects 1006 in and 1004 out.
        assertEquals(Set.of(1001L, 1003L, 1006L), ids(AccountUtils.getAccountDataSet(100L, 7L, null, false, null)));
        Date jan1 = new GregorianCalendar(2025, 0, 1).getTime();
        Date jan5 = new GregorianCalendar(2025, 0, 5).getTime();
        // The range 1 to 5 January keeps 1004, whose end date is still ahead, and drops 1006,
        // which has not started.
        assertEquals(Set.of(1001L, 1003L, 1004L), ids(AccountUtils.getAccountDataSet(100L, 7L, jan1, jan5, false, null)));
        assertEquals(Set.of(1001L, 1004L), ids(AccountUtils.getAccountDataSet(100L, 7L, jan5, true, null)));
        // The extra filter "number like %4" narrows the leaf accounts valid on 5 January to 1004
        // alone.
        List<DynamicObject> accounts = AccountUtils.getAccountDOs(100L, 7L, jan5, true, new QFilter("number", "like", "%4"), "number");
        assertEquals("1004", accounts.get(0).getString("number"));
        assertEquals(1, accounts.size());
        // Book org 100 with book type 10 resolves to account table 7 through the t_bd_accountbooks
        // row inserted above.
        QFilter[] onBook = AccountUtils.getAccountFilerOnBookAndPeriod(new AccountBookInfo(100L, 10L), 2025001L, null, false).toArray();
        assertEquals(List.of(1001L, 1003L), QueryServiceHelper.queryPrimaryKeys("bd_accountview", onBook, "id", -1));
    }

    @Test
    void masterIdsOfBaseData() {
        // Ids that have no master row, like 999, are missing from the result map and not mapped to
        // themselves.
        assertEquals(Map.of(401L, 400L, 402L, 402L), MasterBaseDataUtils.batchGetMasterIds("bd_supplier", 401L, 402L, 999L));
        assertEquals(500L, MasterBaseDataUtils.getMasterId("bd_customer", 501L));
        // When the entity has no matching row the result is an empty map.
        assertEquals(Map.of(), MasterBaseDataUtils.batchGetMasterIds("bd_bizpartner", 300L));
    }

    @Test
    void orgPickerGetsALeafOrgFilter() {
        ListShowParameter list = new ListShowParameter();
        // Of the three calls only the first two are expected to add a filter; the third passes
        // false and adds none.
        OrgFilterUtils.addOrgFilter(new BeforeF7SelectEvent(list), "bos_org", true, "02");
        OrgFilterUtils.addOrgFilter(new BeforeF7SelectEvent(list), "bos_adminorg", true, null);
        OrgFilterUtils.addOrgFilter(new BeforeF7SelectEvent(list), "bos_org", false, "02");
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        assertEquals(2, filters.size());
        // The "02" org call yields "id in" over orgs 110 and 120, and the bos_adminorg call with a
        // null argument yields [100].
        assertEquals("id in", filters.get(0).getProperty() + " " + filters.get(0).getCP());
        assertEquals(Set.of(110L, 120L), Set.copyOf((List<?>) filters.get(0).getValue()));
        assertEquals(List.of(100L), filters.get(1).getValue());
    }
}
