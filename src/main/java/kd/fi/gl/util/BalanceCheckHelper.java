/*
 * Compares stored balance rows with sums of posted vouchers, one period at a time. getAllBooks and
 * getMaxVchPeriodId read book data and the latest voucher period. checkBalPeriod runs two queries
 * per period. amounts turns each result into a map keyed by org, account, currency, assist group
 * and measure unit, holding six amounts. sameAmounts compares the paired arrays. Differences are
 * returned as text lines; nothing is written.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the balance check task: the books to check, their last voucher period, and the
 * account balances of each period compared with the posted vouchers of that period.
 */
public class BalanceCheckHelper {

    /**
     * Column names shared by both queries; the index of each name is its slot in every amount
     * array.
     */
    private static final String[] AMOUNTS = { "fdebitfor", "fcreditfor", "fdebitlocal", "fcreditlocal", "fdebitqty",
            "fcreditqty" };

    /**
     * Groups by account master id and aliases it faccountid so keys match the balance rows.
     * Quantities are split by entry direction: '1' adds to debit, '-1' to credit.
     */
    private static final String VCH_SQL = "SELECT ba.fmasterid faccountid, ve.fcurrencyid, ve.fassgrpid, ve.fmeasureunitid, "
            + "sum(ve.foriginaldebit) fdebitfor, sum(ve.foriginalcredit) fcreditfor, sum(ve.flocaldebit) fdebitlocal, "
            + "sum(ve.flocalcredit) fcreditlocal, sum(case when ve.fentrydc = '1' then ve.fquantity else 0 end) fdebitqty, "
            + "sum(case when ve.fentrydc = '-1' then ve.fquantity else 0 end) fcreditqty "
            + "FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid "
            + "INNER JOIN t_bd_account ba ON ba.fid = ve.faccountid "
            + "WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid = ? and v.fbillstatus in ('B','C') "
            + "GROUP BY ba.fmasterid, ve.fcurrencyid, ve.fassgrpid, ve.fmeasureunitid";

    /**
     * Reads the balance rows whose period id equals the checked period; fid is kept only to
     * identify them in error text.
     */
    private static final String BAL_SQL = "SELECT fid, faccountid, fcurrencyid, fassgrpid, fmeasureunitid, "
            + "fdebitfor, fcreditfor, fdebitlocal, fcreditlocal, fdebitqty, fcreditqty "
            + "FROM t_gl_balance WHERE forgid = ? and fbooktypeid = ? and fperiodid = ?";

    /** The books (org, bookstype, startperiod, curperiod) that the filter selects, all when it is null. */
    public static DynamicObjectCollection getAllBooks(QFilter filter) {
        // A null filter reads every book, in id order.
        return QueryServiceHelper.query("gl_accountbook", "id,org,bookstype,startperiod,curperiod",
                filter == null ? null : filter.toArray(), "id");
    }

    /** The latest period holding a voucher of the book, or its current period when that is later. */
    public static long getMaxVchPeriodId(long orgId, long bookTypeId, long curPeriodId) {
        // max() over no rows is SQL NULL, which getLong reads as 0. With no vouchers, the current
        // period is returned. Example: max 2023005 and current 2023003 give 2023005.
        Long max = DB.query(DBRoute.of("gl"), "SELECT max(fperiodid) FROM t_gl_voucher WHERE forgid = ? and fbooktypeid = ?",
                new Object[] { orgId, bookTypeId }, rs -> rs.next() ? rs.getLong(1) : 0L);
        return Math.max(max, curPeriodId);
    }

    /**
     * For each period from startPid to endPid, the balance rows starting in it must hold the
     * period's voucher amounts per account, currency, assist group and measure unit. Returns one
     * text per disagreeing row.
     */
    public static List<String> checkBalPeriod(long orgId, long bookTypeId, long startPid, long endPid) {
        List<String> errors = new ArrayList<>();
        QFilter[] range = { new QFilter("id", ">=", startPid), new QFilter("id", "<=", endPid) };
        // Every period whose id lies in the range is checked, whatever its period type.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", range, "id")) {
            long periodId = period.getLong("id");
            Object[] params = { orgId, bookTypeId, periodId };
            Map<String, BigDecimal[]> vch = amounts(VCH_SQL, params, null);
            Map<String, Long> balIds = new HashMap<>();
            Map<String, BigDecimal[]> bal = amounts(BAL_SQL, params, balIds);
            for (Map.Entry<String, BigDecimal[]> entry : bal.entrySet()) {
                // Removing the matched voucher entry leaves in vch only keys that have no balance
                // row. A balance row without vouchers is compared with zeros.
                BigDecimal[] expected = vch.remove(entry.getKey());
                if (!sameAmounts(entry.getValue(), expected)) {
                    errors.add("bal-id:" + balIds.get(entry.getKey()) + "," + entry.getKey() + ",period:" + periodId + "\n");
                }
            }
            // A voucher key without a balance row is reported, with bal-id null, only when some
            // amount is nonzero.
            for (Map.Entry<String, BigDecimal[]> entry : vch.entrySet()) {
                if (!sameAmounts(entry.getValue(), null)) {
                    errors.add("bal-id:null," + entry.getKey() + ",period:" + periodId + "\n");
                }
            }
        }
        return errors;
    }

    private static Map<String, BigDecimal[]> amounts(String sql, Object[] params, Map<String, Long> ids) {
        Map<String, BigDecimal[]> result = new HashMap<>();
        // The dataset is closed when reading ends, even on failure.
        try (DataSet ds = DB.queryDataSet("kd.fi.gl.util.BalanceCheckHelper", DBRoute.of("gl"), sql, params)) {
            for (Row row : ds) {
                String key = "org:" + params[0] + ",account:" + row.getLong("faccountid") + ",currency:"
                        + row.getLong("fcurrencyid") + ",assgrp:" + row.getLong("fassgrpid") + ",measureunit:"
                        + row.getLong("fmeasureunitid");
                // Null amounts become zero, so absent and zero values compare equal.
                BigDecimal[] values = new BigDecimal[AMOUNTS.length];
                for (int i = 0; i < AMOUNTS.length; i++) {
                    BigDecimal value = row.getBigDecimal(AMOUNTS[i]);
                    values[i] = value == null ? BigDecimal.ZERO : value;
                }
                // Rows with the same key are summed into one array; for balance rows, ids keeps
                // the fid of the last one read.
                BigDecimal[] old = result.put(key, values);
                if (old != null) {
                    for (int i = 0; i < AMOUNTS.length; i++) {
                        values[i] = values[i].add(old[i]);
                    }
                }
                // Only the balance query returns fid, so the voucher call passes null here.
                if (ids != null) {
                    ids.put(key, row.getLong("fid"));
                }
            }
        }
        return result;
    }

    private static boolean sameAmounts(BigDecimal[] actual, BigDecimal[] expected) {
        for (int i = 0; i < actual.length; i++) {
            // compareTo ignores scale, so 1.0 equals 1.00. A null expected array means every
            // amount must be zero.
            if (actual[i].compareTo(expected == null ? BigDecimal.ZERO : expected[i]) != 0) {
                return false;
            }
        }
        return true;
    }
}
