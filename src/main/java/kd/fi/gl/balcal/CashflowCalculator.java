/*
 * Supplies the cash flow SQL, key columns and row mapping for the calculation flow driven by
 * AbstractCalculator. Uncalculated rows from t_gl_cashflow_log are read per organization and book
 * type. Balances in t_gl_cashflow are keyed by cash flow item, currency and assgrp, and hold a
 * period amount, a year amount and a count. Recalculation rebuilds a period straight from vouchers
 * in status B or C using three queries: main item, supplementary item and a profit item. The cache
 * and version hooks do nothing here.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.GLUtil;

public class CashflowCalculator extends AbstractCalculator<CashflowData, CashflowLog, CashflowKey> {

    /**
     * Only rows still marked fcalculated = '0' are read. Sorting by period and then the key
     * columns keeps rows for the same key and period adjacent.
     */
    private static final String LOG_SQL =
        "SELECT l.fid,l.fperiodid,l.fcfitemid fcfitemid,l.fassgrpid,l.fcurrencyid,l.famount,l.fcount " + "FROM t_gl_cashflow_log l "
            + "where l.forgid=? and l.fbooktypeid=? and l.fcalculated = '0' " + "ORDER BY l.fperiodid,l.fcfitemid,l.fcurrencyid,l.fassgrpid";

    /**
     * The incremental form adds the amounts and count onto the stored row.
     */
    private static final String UPD_BAL_AMT_SQL =
        "UPDATE t_gl_cashflow set famount = famount + ?, fyearamount = fyearamount + ?, fcount=fcount+? where fid = ?";

    /**
     * The recalculation form overwrites the stored values with absolute figures instead of adding
     * to them.
     */
    private static final String RE_UPD_BAL_AMT_SQL = "UPDATE t_gl_cashflow set famount = ?, fyearamount = ?, fcount=? where fid = ?";

    /**
     * The column order fixes the order of the insert parameters: id, org, book type, period, end
     * period, item, currency, assgrp, amount, year amount, count.
     */
    private static final String INSERT_BAL_SQL =
        "INSERT INTO t_gl_cashflow(fid,forgid,fbooktypeid,fperiodid,fendperiodid,fcfitemid,fcurrencyid,fassgrpid," + "famount,fyearamount,fcount) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Adds a delta to the year amount only. dealNext and recalDealNext fill its two parameters as
     * amount then fid.
     */
    private static final String UPD_CURR_Y_BAL_SQL = "UPDATE t_gl_cashflow SET fyearamount = fyearamount+? WHERE FID = ?";

    /**
     * Returns [period amount, year amount]. Two periods count as the same year when integer
     * division by GLUtil.YEAR_PERIOD_L gives the same quotient. For the start period with no
     * earlier row, a stored year amount of 500, a stored period amount of 200 and a rebuilt amount
     * of 260 give 500 - 200 + 260 = 560.
     */
    @Override
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, CashflowLog logData, CashflowData cashflow, CashflowData preCashflow,
        boolean reCal, long startPeriodId) {
        List<BigDecimal> param = new ArrayList<>();
        param.add(logData.getAmount());
        // 重算且与上一期间同年时，年累计=上一期间年累计+本期金额；跨年或非重算时取本期金额
        if (reCal && (preCashflow == null || periodId / GLUtil.YEAR_PERIOD_L == preCashflow.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
            // With no earlier row, the start period keeps the part of the stored year total that
            // precedes the period and adds the rebuilt amount. Any other period starts its year
            // total at this period's amount.
            if (preCashflow == null) {
                if (periodId != startPeriodId) {
                    param.add(logData.getAmount());
                } else {
                    param.add(cashflow.getYearAmount().subtract(cashflow.getAmount()).add(logData.getAmount()));
                }
            } else {
                // Same-year chaining: an earlier year amount of 1000 plus 150 this period gives
                // 1150.
                param.add(preCashflow.getYearAmount().add(logData.getAmount()));
            }
        } else {
            // Outside recalculation the year value is an increment added by UPD_BAL_AMT_SQL.
            // Across a year boundary it restarts at the period amount.
            param.add(logData.getAmount());
        }
        return param;
    }

    @Override
    protected List<BigDecimal> getNewBalAmtParam(CashflowKey pk, long periodId, CashflowLog logData, CashflowData preBal) {
        List<BigDecimal> param = new ArrayList<>();
        param.add(logData.getAmount());
        if (preBal != null && periodId / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
            param.add(preBal.getYearAmount().add(logData.getAmount()));
        } else {
            param.add(logData.getAmount());
        }
        return param;
    }

    @Override
    protected void dealNext(long periodId, CashflowLog logData, Iterator<CashflowData> balIt, Params params) {
        while (balIt.hasNext()) {
            CashflowData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(logData.getAmount());
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            }
        }
    }

    @Override
    protected void recalDealNext(long periodId, CashflowLog logData, Iterator<CashflowData> balIt, Params params, CashflowData preBal) {
        // Only the change is carried forward. For example, an old amount of 200 and a new amount
        // of 260 add 60 to each same-year row. preBal must be non-null because it is dereferenced
        // here.
        BigDecimal diffBal = logData.getAmount().subtract(preBal.getAmount());
        while (balIt.hasNext()) {
            CashflowData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(diffBal);
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            }
        }
    }

    @Override
    protected String getTab() {
        return "T_GL_CASHFLOW";
    }

    @Override
    protected String getLogTab() {
        return "T_GL_CASHFLOW_LOG";
    }

    @Override
    protected String getLogSql() {
        return LOG_SQL;
    }

    @Override
    protected String[] getKeyFields() {
        return new String[] {"fcfitemid", "fcurrencyid", "fassgrpid"};
    }

    @Override
    protected String getAmountSelectFields(boolean reCal) {
        return "fyearamount,famount";
    }

    @Override
    protected String getUpdBalSql(boolean reCal) {
        return reCal ? RE_UPD_BAL_AMT_SQL : UPD_BAL_AMT_SQL;
    }

    @Override
    protected String getInsertBalSql() {
        return INSERT_BAL_SQL;
    }

    @Override
    protected String getUpdCurrYBalSql() {
        return UPD_CURR_Y_BAL_SQL;
    }

    /**
     * The book join supplies the base currency, so every cash flow row built from vouchers uses
     * the book's base currency.
     */
    String fromVoucher =
        " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid ";

    /**
     * Reads one row per entry with a nonzero main cash flow item, mapped to the item's master id,
     * with a count of 1. When enhanceEntryFilter is true, two extra placeholders are added,
     * matching the five-value form of getBillParams.
     */
    private String getMainSql(boolean enhanceEntryFilter) {
        StringBuilder sql = new StringBuilder();
        sql.append(
            " SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount ,1 fcount");
        sql.append(fromVoucher);
        sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid ");
        sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fmaincfitemid<>0 ");
        if (enhanceEntryFilter) {
            sql.append("AND ve.forgid = ? AND ve.fperiodid = ? ");
        }
        sql.append(" ORDER BY cfi.fmasterid,ve.fmaincfassgrpid ");
        return sql.toString();
    }

    /**
     * Reads the same shape as the main query, but for the supplementary item, with assgrp forced
     * to 0 so these rows aggregate without an assgrp.
     */
    private String getSuppcfSql(boolean enhanceEntryFilter) {
        StringBuilder sql = new StringBuilder();
        sql.append(
            " SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount ,1 fcount");
        sql.append(fromVoucher);
        sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid ");
        sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fsuppcfitemid<>0");
        if (enhanceEntryFilter) {
            sql.append(" AND ve.forgid = ? AND ve.fperiodid = ?");
        }
        sql.append(" ORDER BY cfi.fmasterid ");
        return sql.toString();
    }

    /**
     * Returns an empty string when cashProfitId is 0. Otherwise the profit item id is inlined as a
     * literal, and each entry's amount is local credit minus local debit; for example, 300 credit
     * and 100 debit give 200.
     */
    private String getProfitSql(long orgId, long cashProfitId, boolean enhanceEntryFilter) {
        StringBuilder sql = new StringBuilder();
        if (cashProfitId != 0) {
            sql.append(" SELECT ve.fid, v.fperiodid, ").append(cashProfitId)
                .append(" fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, flocalcredit-ve.flocaldebit famount ,1 fcount");
            sql.append(fromVoucher);
            sql.append(" INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid ");
            sql.append(" INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid ");
            sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C')");
            if (enhanceEntryFilter) {
                sql.append(" AND ve.forgid = ? AND ve.fperiodid = ?");
            }
            sql.append(" AND v.fsourcetype <> '1' AND bat.faccounttype = '4'");
            sql.append(" ORDER BY fcfitemid,fassgrpid ");
        }
        return sql.toString();
    }

    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, boolean enhanceEntryFilter) {
        return enhanceEntryFilter ? new Object[] {orgId, bookTypeId, periodId, orgId, periodId} : new Object[] {orgId, bookTypeId, periodId};
    }

    /**
     * Loads from cache the gl_cashflowitem flagged isprefit = "1" that the base data filter allows
     * for the organization. Returns its master id, or 0 when none exists.
     */
    private Long getCashProfit(long orgId) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter cashProfitQf = new QFilter("isprefit", "=", "1");
        DynamicObject cashProfitDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", new QFilter[] {baseDataFilter, cashProfitQf});
        if (cashProfitDb != null) {
            return cashProfitDb.getLong("masterid");
        }
        return 0L;
    }

    @Override
    protected String getUpdLaterYBalSql() {
        return null;
    }

    @Override
    protected CashflowKey getPK(ResultSet rs) throws SQLException {
        return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"));
    }

    @Override
    protected CashflowLog getLogData(ResultSet rs) throws SQLException {
        CashflowLog log = new CashflowLog();
        log.setAmount(rs.getBigDecimal("famount"));
        log.setCount(rs.getInt("fcount"));
        return log;
    }

    @Override
    protected CashflowData getBalanceData(ResultSet rs, boolean reCal) throws SQLException {
        CashflowData data = new CashflowData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAmount(rs.getBigDecimal("famount"));
        data.setYearAmount(rs.getBigDecimal("fyearamount"));
        data.setCount(rs.getInt("fcount"));
        return data;
    }

    @Override
    protected boolean equals(CashflowData bal, BigDecimal[] amount) {
        return bal.getAmount().equals(amount[0]) && bal.getYearAmount().equals(amount[1]);
    }

    @Override
    protected boolean isBalZero(CashflowData bal, CashflowLog logData) {
        return bal.getYearAmount().subtract(bal.getAmount()).compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    protected void updateVerBalance() {

    }

    @Override
    protected void putCache(CashflowData bal) {

    }

    @Override
    protected void putCache(CashflowLog logData, CashflowKey key, long orgId, long bookTypeId, long periodId) {

    }

    @Override
    protected Integer reCalculate(long orgId, long bookTypeId, long periodId, ResultSetHandler<Integer> handler) {
        // The flag is read once, so each generated SQL string and its parameter array agree on the
        // placeholder count.
        boolean entryRedundantFilterEnable = VoucherQueryUtils.isEntryRedundantFilterEnable();
        int count = 0;
        count += DB.query(gl, getMainSql(entryRedundantFilterEnable), getBillParams(orgId, bookTypeId, periodId, entryRedundantFilterEnable), handler);
        count += DB.query(gl, getSuppcfSql(entryRedundantFilterEnable), getBillParams(orgId, bookTypeId, periodId, entryRedundantFilterEnable),
            handler);
        long cashProfitId = getCashProfit(orgId);
        if (cashProfitId > 0L) {
            count += DB.query(gl, getProfitSql(orgId, cashProfitId, entryRedundantFilterEnable),
                getBillParams(orgId, bookTypeId, periodId, entryRedundantFilterEnable), handler);
        }
        return count;
    }

    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds,
        boolean enhanceEntryFilter) {
        return null;
    }

    @Override
    protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
        return null;
    }

}
