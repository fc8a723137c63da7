package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Stand-in for the base-data module's balance query: account balances over a period range from t_gl_balance,
// one row per distinct value of the selected non-amount items, the selected amounts summed; "org.p" items read the
// org's property p.
public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final String[] KEYS = {"org", "account", "assgrp", "currency", "measureunit"};
    /** 0-2 begin, 3-8 period debit/credit, 9-14 year debit/credit, 15-17 end; then the voucher count. */
    private static final String[] AMOUNTS = {"beginfor", "beginlocal", "beginqty", "debitfor", "creditfor", "debitlocal",
        "creditlocal", "debitqty", "creditqty", "yeardebitfor", "yearcreditfor", "yeardebitlocal", "yearcreditlocal",
        "yeardebitqty", "yearcreditqty", "endfor", "endlocal", "endqty", "count"};

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * selector: comma-separated "path [alias]" items over the key fields (a "x.id" path is the id itself), the
     * amounts, and "account.p", a property of the account (bd_accountview) of the balance's master id. Begin is
     * that of the start period, end and year totals those of the end period (year totals restart in a new year),
     * debit and credit the sums over the range. With substractPL the posted P&L carry-forward vouchers (source type
     * '1') are taken out of debit, credit and year totals; zeroBalNoDisplay drops rows ending at zero,
     * zeroAmtNoDisplay rows with no amount at all. Accounts follow accountFilter, the account table and
     * onlyLeafAcctBal.
     */
    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId,
            long endPeriodId, QueryParam param) {
        Set<String> acctProps = new LinkedHashSet<>(List.of("masterid"));
        List<String> orgFields = new ArrayList<>(List.of("id org_key"));
        List<String> items = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        List<String> amounts = new ArrayList<>();
        for (String item : selector.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0];
            if (path.startsWith("account.")) {
                acctProps.add(path.substring(8));
                path = "account_" + path.substring(8);
            } else if (path.endsWith(".id")) {
                path = path.substring(0, path.length() - 3);
            } else if (path.startsWith("org.")) {
                path = "org_" + path.substring(4);
                orgFields.add(parts[0].substring(4) + " " + path);
            }
            items.add(parts.length > 1 ? path + " " + parts[parts.length - 1] : path);
            aliases.add(parts.length > 1 ? parts[parts.length - 1] : path);
            if (Arrays.asList(AMOUNTS).contains(path)) {
                amounts.add(aliases.get(aliases.size() - 1));
            }
        }
        List<QFilter> acctFilters = new ArrayList<>();
        if (accountTableId != 0) {
            acctFilters.add(new QFilter("accounttable", "=", accountTableId));
        }
        if (param.accountFilter != null) {
            acctFilters.add(param.accountFilter);
        }
        if (param.onlyLeafAcctBal) {
            acctFilters.add(new QFilter("isleaf", "=", true));
        }
        List<String> acctFields = new ArrayList<>();
        acctProps.forEach(p -> acctFields.add(p + " account_" + p));
        DataSet accounts = QueryServiceHelper.queryDataSet("balance.account", "bd_accountview", String.join(",", acctFields),
                acctFilters.toArray(new QFilter[0]), null);

        Map<List<Long>, BigDecimal[]> sums = balances(orgIds, bookTypeId, accountTableId, startPeriodId, endPeriodId, param);
        if (param.substractPL) {
            substractPL(sums, orgIds, bookTypeId, startPeriodId, endPeriodId);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Long>, BigDecimal[]> e : sums.entrySet()) {
            BigDecimal[] a = e.getValue();
            if (param.zeroBalNoDisplay && zero(a, 15, 18) || param.zeroAmtNoDisplay && zero(a, 0, 18)) {
                continue;
            }
            List<Object> row = new ArrayList<>(e.getKey());
            row.addAll(Arrays.asList(a).subList(0, 18));
            row.add(a[18].intValue());
            rows.add(row.toArray());
        }
        String[] names = new String[KEYS.length + AMOUNTS.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = i < KEYS.length ? KEYS[i] : AMOUNTS[i - KEYS.length];
            types[i] = i < KEYS.length ? DataType.LongType : i < names.length - 1 ? DataType.BigDecimalType : DataType.IntegerType;
        }
        DataSet balance = Algo.create("balance").createDataSet(rows.iterator(), new RowMeta(names, types));
        String[] right = acctProps.stream().map(p -> "account_" + p).toArray(String[]::new);
        DataSet result = balance.join(accounts, JoinType.INNER).on("account", "account_masterid").select(names, right).finish();
        if (orgFields.size() > 1) {
            DataSet orgs = QueryServiceHelper.queryDataSet("balance.org", "bos_org", String.join(",", orgFields), null, null);
            String[] left = java.util.stream.Stream.concat(Arrays.stream(names), Arrays.stream(right)).toArray(String[]::new);
            result = result.join(orgs, JoinType.LEFT).on("org", "org_key").select(left,
                    orgFields.stream().skip(1).map(f -> f.split(" ")[1]).toArray(String[]::new)).finish();
        }
        GroupbyDataSet grouped = result.select(items.toArray(new String[0]))
                .groupBy(aliases.stream().filter(a -> !amounts.contains(a)).toArray(String[]::new));
        amounts.forEach(grouped::sum);
        return grouped.finish().select(aliases.toArray(new String[0]));
    }

    private static Map<List<Long>, BigDecimal[]> balances(Long[] orgIds, long bookTypeId, long accountTableId, long start,
            long end, QueryParam param) {
        SqlBuilder sql = new SqlBuilder().append("SELECT forgid, faccountid, fassgrpid, fcurrencyid, fmeasureunitid, fperiodid, fendperiodid");
        for (String amount : AMOUNTS) {
            sql.append(", f" + amount);
        }
        sql.appendIn(" FROM t_gl_balance WHERE forgid", orgIds).append(" AND fbooktypeid = ? AND fperiodid <= ? AND fendperiodid > ?",
                bookTypeId, end, start);
        if (accountTableId != 0) {
            sql.append(" AND faccounttableid = ?", accountTableId);
        }
        in(sql, "fcurrencyid", param.currencyIds);
        in(sql, "fmeasureunitid", param.measureUnitIds);
        in(sql, "fassgrpid", param.assGrpIds == null ? null : param.assGrpIds.toArray());
        return DB.query(DBRoute.of("gl"), sql.append(" ORDER BY fperiodid"), rs -> {
            Map<List<Long>, BigDecimal[]> sums = new LinkedHashMap<>();
            while (rs.next()) {
                BigDecimal[] a = sums.computeIfAbsent(key(rs), k -> zeros());
                long p = rs.getLong("fperiodid");
                long ep = rs.getLong("fendperiodid");
                for (int i = 0; i < AMOUNTS.length; i++) {
                    BigDecimal v = rs.getBigDecimal("f" + AMOUNTS[i]);
                    if (i < 3 && p <= start && start < ep) {
                        a[i] = p == start ? v : rs.getBigDecimal("f" + AMOUNTS[i + 15]);
                    } else if ((i >= 3 && i < 9 || i == 18) && p >= start) {
                        a[i] = a[i].add(v);
                    } else if (i >= 9 && i < 18 && p <= end && end < ep) {
                        a[i] = i < 15 && p / 1000 != end / 1000 ? BigDecimal.ZERO : v;
                    }
                }
            }
            return sums;
        });
    }

    /** Takes the posted P&L carry-forward vouchers of the end period's year up to it out of the balances' movements. */
    private static void substractPL(Map<List<Long>, BigDecimal[]> sums, Long[] orgIds, long bookTypeId, long start, long end) {
        SqlBuilder sql = new SqlBuilder().append("SELECT v.forgid, a.fmasterid, ve.fassgrpid, ve.fcurrencyid, ve.fmeasureunitid, "
                + "v.fperiodid, ve.foriginaldebit, ve.foriginalcredit, ve.flocaldebit, ve.flocalcredit, "
                + "CASE WHEN ve.fentrydc = '1' THEN ve.fquantity ELSE 0 END, CASE WHEN ve.fentrydc = '-1' THEN ve.fquantity ELSE 0 END "
                + "FROM t_gl_voucher v JOIN t_gl_voucherentry ve ON ve.fid = v.fid JOIN t_bd_account a ON a.fid = ve.faccountid")
                .appendIn(" WHERE v.forgid", orgIds).append(" AND v.fbooktypeid = ? AND v.fbillstatus IN ('B','C') "
                        + "AND v.fsourcetype = '1' AND v.fperiodid >= ? AND v.fperiodid <= ?", bookTypeId, end / 1000 * 1000, end);
        DB.query(DBRoute.of("gl"), sql, rs -> {
            while (rs.next()) {
                BigDecimal[] a = sums.get(key(rs));
                for (int i = 0; a != null && i < 6; i++) {
                    BigDecimal v = rs.getBigDecimal(7 + i);
                    a[9 + i] = a[9 + i].subtract(v);
                    if (rs.getLong(6) >= start) {
                        a[3 + i] = a[3 + i].subtract(v);
                    }
                }
            }
            return null;
        });
    }

    private static List<Long> key(ResultSet rs) throws java.sql.SQLException {
        return List.of(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5));
    }

    private static void in(SqlBuilder sql, String column, Object[] values) {
        if (values != null && values.length > 0) {
            sql.appendIn(" AND " + column, values);
        }
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] a = new BigDecimal[AMOUNTS.length];
        Arrays.fill(a, BigDecimal.ZERO);
        return a;
    }

    private static boolean zero(BigDecimal[] a, int from, int to) {
        for (int i = from; i < to; i++) {
            if (a[i].signum() != 0) {
                return false;
            }
        }
        return true;
    }
}
