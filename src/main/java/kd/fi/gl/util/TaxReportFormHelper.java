package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.ManageItemCell;

/**
 * Reads the tax reports of organizations: the balance sheet rows (entries assetentryentity and
 * equityentryentity of gl_taxbalsheet) and income statement rows (gl_taxincome), the expressions of their cells
 * (gl_taxreportexp) and each organization's report values per period (gl_taxreportvalue); recomputes total cells.
 * A row's rowid is the same in every organization's sheet, so rows of children map onto the parent's rows.
 */
public class TaxReportFormHelper {

    private static final String BALSHEET = "gl_taxbalsheet";
    private static final String INCOME = "gl_taxincome";
    private static final String EXP = "gl_taxreportexp";
    private static final String VALUE = "gl_taxreportvalue";
    private static final String EXP_FIELDS = "balrowid,columnkey,istotalrow,fetchrule,itemid,sign,masterid";

    private TaxReportFormHelper() {
    }

    public static DynamicObjectCollection getBalSheetsByEntityType(Set<Long> orgs, Long accTableId, QFilter[] filters,
            String selectFields, String orderBys) {
        // Always limited to the orgs and the account table; the given filters are and-ed on top.
        return QueryServiceHelper.query(BALSHEET, selectFields, sheetFilters(orgs, accTableId, filters).toArray(),
                orderBys);
    }

    public static DynamicObjectCollection getIncomeEdit(Set<Long> orgs, Long accTableId, String type,
            QFilter[] filters) {
        // Rows come back ordered by balrowid.
        return QueryServiceHelper.query(INCOME, "rowid,balrowid,project",
                sheetFilters(orgs, accTableId, filters).add("type", "=", type).toArray(), "balrowid");
    }

    public static DynamicObjectCollection getBalSheetExps(Set<Long> orgs, Long accTableId, Long bookTypeId) {
        return getIncomeExps(orgs, accTableId, bookTypeId, "balancesheet");
    }

    public static DynamicObjectCollection getIncomeExps(Set<Long> orgs, Long accTableId, Long bookTypeId,
            String type) {
        // Expressions also match the book type and report type; balance sheet expressions have
        // type "balancesheet".
        QFBuilder filters = sheetFilters(orgs, accTableId, null).add("booktype", "=", bookTypeId).add("type", "=", type);
        return QueryServiceHelper.query(EXP, EXP_FIELDS, filters.toArray());
    }

    /**
     * The report values of the organizations for the period, one row of two amounts per report row in row order
     * (the amounts of several organizations added row by row), rounded to the amount precision. The values are
     * stored per sheet entry (entity type; for the income statement, its type).
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgs, Set<Long> orgSet, Long orgViewId,
            Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, String type, String entityType,
            int amtPrecision, boolean flag) {
        // Only the values of the asked orgs, book type, period and sheet entry are read.
        QFBuilder filters = new QFBuilder("org", "in", orgs).add("booktype", "=", bookTypeId)
                .add("period", "=", periodId).add("entitytype", "=", entityType);
        // Keeps the query's seq order. Values of several orgs with the same seq are added into one
        // row.
        Map<Integer, List<BigDecimal>> rows = new LinkedHashMap<>();
        for (DynamicObject value : QueryServiceHelper.query(VALUE, "seq,amount1,amount2", filters.toArray(), "seq")) {
            List<BigDecimal> row = rows.computeIfAbsent(value.getInt("seq"),
                    k -> new ArrayList<>(List.of(BigDecimal.ZERO, BigDecimal.ZERO)));
            // Rounds after every addition, which can differ from rounding the sum. With precision
            // 2, 1.005 + 1.005 gives 1.01, then 2.015, then 2.02, not 2.01.
            row.set(0, row.get(0).add(value.getBigDecimal("amount1")).setScale(amtPrecision, RoundingMode.HALF_UP));
            row.set(1, row.get(1).add(value.getBigDecimal("amount2")).setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        // Rows are indexed by position, not by seq. A seq with no values leaves no row, so every
        // later row moves up one.
        return new ArrayList<>(rows.values());
    }

    /**
     * Sets each total cell of rows (rowid -> amounts) to the signed sum of the cells of its items (expressions
     * "itemid,sign"), the totals among them (the cell's detail cells) being computed first. Cells are "row,col"
     * with row the sheet row's seq (balance sheet) or balrowid (income) and col 1..4; columns 1-2 (assets,
     * income) and 3-4 (equity) are the row's two amounts. Only the cells of the sheet's own columns are set.
     */
    public static void handleTotalRows(String type, String entityType, Set<Long> orgs, Long accTableId,
            Long bookTypeId, Map<String, List<BigDecimal>> rows, Map<String, List<String>> expKeyMap,
            Map<String, ManageItemCell> cells) {
        DynamicObjectCollection sheet;
        QFBuilder filters = sheetFilters(orgs, accTableId, null).add("booktype", "=", bookTypeId);
        if ("income".equals(type)) {
            // balrowid is read as pos and project as item, so both reports fill the same map keys.
            sheet = QueryServiceHelper.query(INCOME, "balrowid pos,rowid,project item",
                    filters.add("type", "=", type).toArray());
        } else {
            String item = "assetentryentity".equals(entityType) ? "asset" : "equity";
            sheet = QueryServiceHelper.query(BALSHEET, entityType + ".seq pos," + entityType + ".rowid rowid,"
                    + entityType + "." + item + " item", filters.toArray());
        }
        Map<String, List<BigDecimal>> posRows = new HashMap<>();
        Map<Long, String> itemPos = new HashMap<>();
        for (DynamicObject row : sheet) {
            // The first sheet row of a pos wins. Its amounts are the very list held in rows, so
            // totals written below show in the caller's map. A rowid absent from rows gives null.
            posRows.putIfAbsent(row.getString("pos"), rows.get(row.getString("rowid")));
            // An item found on several rows keeps the first pos seen.
            itemPos.putIfAbsent(row.getLong("item"), row.getString("pos"));
        }
        // The sheet's own columns: 1-2, or 3-4 for the equity entry.
        int half = "equityentryentity".equals(entityType) ? 1 : 0;
        Map<String, ManageItemCell> sheetCells = new HashMap<>();
        cells.forEach((key, cell) -> {
            // For example, column "3" gives (3-1)/2 = 1 (equity) and column "2" gives (2-1)/2 = 0.
            if ((Integer.parseInt(cell.getColIdx()) - 1) / 2 == half) {
                sheetCells.put(key, cell);
            }
        });
        // Each cell is computed once. Map order does not matter, because details are computed
        // before their total.
        Set<String> done = new HashSet<>();
        for (String key : sheetCells.keySet()) {
            computeTotal(key, posRows, itemPos, expKeyMap, sheetCells, done);
        }
    }

    private static void computeTotal(String key, Map<String, List<BigDecimal>> posRows, Map<Long, String> itemPos,
            Map<String, List<String>> expKeyMap, Map<String, ManageItemCell> cells, Set<String> done) {
        ManageItemCell cell = cells.get(key);
        // A cell of the other columns is skipped. It is marked done before recursing, so a cycle
        // of cells ends instead of recursing forever.
        if (cell == null || !done.add(key)) {
            return;
        }
        // Detail totals must be in place before this cell reads them.
        for (String detail : cell.getDetailCells()) {
            computeTotal(detail, posRows, itemPos, expKeyMap, cells, done);
        }
        BigDecimal total = BigDecimal.ZERO;
        // Every sheet cell needs an expression list; a missing key throws.
        for (String exp : expKeyMap.get(key)) {
            // For example, "1001,-1" subtracts item 1001. Any sign not starting with "-" adds.
            String[] itemSign = exp.split(",");
            // An item not on the sheet counts as zero.
            BigDecimal value = amount(posRows, itemPos.get(Long.valueOf(itemSign[0])), cell.getColIdx());
            total = itemSign[1].startsWith("-") ? total.subtract(value) : total.add(value);
        }
        List<BigDecimal> amounts = posRows.get(cell.getRowId());
        // With no amounts for the cell's row, the total is computed but not stored.
        if (amounts != null) {
            amounts.set(index(cell.getColIdx()), total);
        }
    }

    private static BigDecimal amount(Map<String, List<BigDecimal>> posRows, String pos, String col) {
        List<BigDecimal> amounts = pos == null ? null : posRows.get(pos);
        // A pos missing from the sheet, or a row without amounts, reads as zero.
        return amounts == null ? BigDecimal.ZERO : amounts.get(index(col));
    }

    private static int index(String col) {
        // Columns 1 and 3 map to index 0; columns 2 and 4 map to index 1.
        return (Integer.parseInt(col) - 1) % 2;
    }

    private static QFBuilder sheetFilters(Set<Long> orgs, Long accTableId, QFilter[] filters) {
        // Null filters are dropped by QFBuilder.add.
        QFBuilder builder = new QFBuilder("org", "in", orgs).add("accounttable", "=", accTableId);
        if (filters != null) {
            for (QFilter filter : filters) {
                builder.add(filter);
            }
        }
        return builder;
    }
}
