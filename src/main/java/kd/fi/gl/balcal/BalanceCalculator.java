/*
 * Computes general-ledger balance rows in T_GL_BALANCE for a framework supplied by
 * AbstractCalculator, which calls these hooks. The hooks supply the SQL, read rows into
 * BalanceLog, BalanceData and BalanceKey objects, and build ordered parameter lists that must line
 * up with the placeholders of each statement. Amounts arrive from uncalculated rows of
 * T_GL_BALANCE_LOG or, when recalculating, from posted voucher entries of one period. Each amount
 * is applied to the balance of its own period and then carried into later balance rows of the same
 * key. Every account touched is recorded in a thread-local map under "ver-bal-acct", which
 * updateVerBalance later hands to BalanceVersionBalCal.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.util.GLUtil;

/**
 * Generic types fix the row objects: BalanceData is a stored balance row, BalanceLog holds one set
 * of debit, credit and count amounts, and BalanceKey is the five-column identity of account table,
 * account, currency, assistant group and measure unit.
 */
public class BalanceCalculator extends AbstractCalculator<BalanceData, BalanceLog, BalanceKey> {

    /**
     * Only rows still flagged fcalculated = '0' are read, sorted by period and then by key, so
     * earlier periods are applied before later ones.
     */
    private static final String LOG_SQL = "SELECT fid,fperiodid,faccounttableid,faccountid,fassgrpid,fmeasureunitid,fcurrencyid,fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty,fcount,fvoucherid FROM t_gl_balance_log where forgid=? and fbooktypeid=? and fcalculated = '0' ORDER BY fperiodid,faccounttableid,faccountid,fcurrencyid,fassgrpid,fmeasureunitid";
    /**
     * Voucher entries are mapped to the account's master id, and the entry quantity goes to the
     * debit or credit column by fentrydc ('1' debit, '-1' credit); fcount is a constant 1, so each
     * entry counts once.
     */
    private static final String BILL_SQL = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v left outer join t_gl_voucherentry ve ON v.fid = ve.fid left outer join t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') ORDER BY av.fmasterid,ve.fcurrencyid,ve.fassgrpid,ve.fmeasureunitid";
    /**
     * Same query with two more filters on the entry's own forgid and fperiodid, so it needs five
     * parameters instead of three; getBillParams supplies the matching array.
     */
    private static final String BILL_SQL_ENHANCE = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v left outer join t_gl_voucherentry ve ON v.fid = ve.fid left outer join t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.forgid = ? AND ve.fperiodid = ? ORDER BY av.fmasterid,ve.fcurrencyid,ve.fassgrpid,ve.fmeasureunitid";
    /**
     * Incremental update: each amount column is raised by its parameter, so the values bound must
     * be deltas, not totals.
     */
    private static final String UPD_BAL_AMT_SQL = "UPDATE t_gl_balance set fdebitfor = fdebitfor + ?, fcreditfor = fcreditfor + ?, fdebitlocal = fdebitlocal + ?, fcreditlocal = fcreditlocal + ?, fdebitqty = fdebitqty + ?, fcreditqty = fcreditqty + ?, fyeardebitfor = fyeardebitfor + ?, fyearcreditfor = fyearcreditfor + ?, fyeardebitlocal = fyeardebitlocal + ?, fyearcreditlocal = fyearcreditlocal + ?, fyeardebitqty = fyeardebitqty + ?, fyearcreditqty = fyearcreditqty + ?, fendfor=fendfor+?, fendlocal=fendlocal+?, fendqty=fendqty+?, fcount=fcount+? where fid = ?";
    /**
     * Recalculation update: every amount column is overwritten, so the values bound must be
     * complete new totals, including the opening balance.
     */
    private static final String RE_UPD_BAL_AMT_SQL = "UPDATE t_gl_balance set fbeginfor=?, fbeginlocal=?, fbeginqty=?, fdebitfor = ?, fcreditfor = ?, fdebitlocal = ?, fcreditlocal = ?, fdebitqty = ?, fcreditqty = ?, fyeardebitfor = ?, fyearcreditfor =  ?, fyeardebitlocal =  ?, fyearcreditlocal = ?, fyeardebitqty = ?, fyearcreditqty = ?, fendfor=?, fendlocal=?, fendqty=?, fcount=? where fid = ?";
    /**
     * The ten id and key columns come first, then eighteen amounts in the order getNewBalAmtParam
     * builds them (begin, period, year, end), then FCOUNT.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO t_gl_balance(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FYEARDEBITFOR,FYEARCREDITFOR,FYEARDEBITLOCAL,FYEARCREDITLOCAL,FYEARDEBITQTY,FYEARCREDITQTY,FENDFOR,FENDLOCAL,FENDQTY,FCOUNT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Binds thirteen values: begin and end deltas, six year-to-date deltas, then the row id;
     * dealNext and recalDealNext build lists in this order.
     */
    private static final String UPD_CURR_Y_BAL_SQL = "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+?,FYEARDEBITFOR = FYEARDEBITFOR+?,FYEARCREDITFOR = FYEARCREDITFOR+?,FYEARDEBITLOCAL = FYEARDEBITLOCAL+?,FYEARCREDITLOCAL = FYEARCREDITLOCAL+?,FYEARDEBITQTY = FYEARDEBITQTY+?,FYEARCREDITQTY = FYEARCREDITQTY+? WHERE FID = ?";
    /**
     * Binds seven values: begin and end deltas, then the row id; year-to-date columns are left
     * untouched.
     */
    private static final String UPD_LATER_Y_BAL_SQL = "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+? WHERE FID = ?";
    /**
     * ThreadCache key for the map of balance-transfer key, then period id, then the account ids
     * that changed.
     */
    private static final String VER_BAL_ACCT = "ver-bal-acct";

    // 按指定科目查询凭证分录
    private static final String BILL_SQL_ACCOUNT_BEGIN = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') and av.fmasterid in (?";
    /**
     * Same as the query above plus the entry-level forgid and fperiodid filters, so parameters
     * four and five are orgId and periodId again before the account ids.
     */
    private static final String BILL_SQL_ACCOUNT_BEGIN_ENHANCE = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.forgid = ? AND ve.fperiodid = ? and av.fmasterid in (?";
    /**
     * Closes the IN list opened by the begin strings and keeps the same ordering as the
     * whole-period query.
     */
    private static final String BILL_SQL_ACCOUNT_END = ") ORDER BY av.fmasterid,ve.fcurrencyid,ve.fassgrpid,ve.fmeasureunitid";

    /**
     * Reads only amounts and count; the key of the same row comes from getPK.
     */
    @Override
    protected BalanceLog getLogData(ResultSet rs) throws SQLException {
        BalanceLog log = new BalanceLog();
        log.setDebitFor(rs.getBigDecimal("fdebitfor"));
        log.setCreditFor(rs.getBigDecimal("fcreditfor"));
        log.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
        log.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
        log.setDebitQty(rs.getBigDecimal("fdebitqty"));
        log.setCreditQty(rs.getBigDecimal("fcreditqty"));
        log.setCount(rs.getInt("fcount"));
        return log;
    }

    /**
     * Maps one balance row; the six period debit and credit columns are read only when reCal is
     * true, because getAmountSelectFields selects them only in that case.
     */
    @Override
    protected BalanceData getBalanceData(ResultSet rs, boolean reCal) throws SQLException {
        BalanceData data = new BalanceData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAccountTableId(rs.getLong("faccounttableid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setBtId(rs.getLong("fbooktypeid"));
        data.setAcctId(rs.getLong("faccountid"));
        data.setBeginFor(rs.getBigDecimal("fbeginfor"));
        data.setBeginLocal(rs.getBigDecimal("fbeginlocal"));
        data.setBeginQty(rs.getBigDecimal("fbeginqty"));
        data.setYearDebitFor(rs.getBigDecimal("fyeardebitfor"));
        data.setYearCreditFor(rs.getBigDecimal("fyearcreditfor"));
        data.setYearDebitLocal(rs.getBigDecimal("fyeardebitlocal"));
        data.setYearCreditLocal(rs.getBigDecimal("fyearcreditlocal"));
        data.setYearDebitQty(rs.getBigDecimal("fyeardebitqty"));
        data.setYearCreditQty(rs.getBigDecimal("fyearcreditqty"));
        data.setEndFor(rs.getBigDecimal("fendfor"));
        data.setEndLocal(rs.getBigDecimal("fendlocal"));
        data.setEndQty(rs.getBigDecimal("fendqty"));
        data.setCount(rs.getInt("fcount"));
        if (reCal) {
            data.setDebitFor(rs.getBigDecimal("fdebitfor"));
            data.setCreditFor(rs.getBigDecimal("fcreditfor"));
            data.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
            data.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
            data.setDebitQty(rs.getBigDecimal("fdebitqty"));
            data.setCreditQty(rs.getBigDecimal("fcreditqty"));
        }
        return data;
    }

    /**
     * Builds the key from the same five columns named by getKeyFields.
     */
    @Override
    protected BalanceKey getPK(ResultSet rs) throws SQLException {
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), rs.getLong("fmeasureunitid"));
    }

    /**
     * With reCal the six period amount columns are added, since recalculation needs a row's stored
     * period amounts to back them out of its totals.
     */
    @Override
    protected String getAmountSelectFields(boolean reCal) {
        String select = "fbeginfor,fbeginlocal,fbeginqty,fendfor,fendlocal,fendqty,fyeardebitfor,fyeardebitlocal,fyearcreditfor,fyearcreditlocal,fyeardebitqty,fyearcreditqty";
        if (reCal) {
            select += ",fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty";
        }
        return select;
    }

    @Override
    protected String[] getKeyFields() {
        return new String[]{"faccountid", "faccounttableid", "fcurrencyid", "fassgrpid", "fmeasureunitid"};
    }

    /**
     * Builds the eighteen amounts for a new row. Example: preBal end 100, log debit 30 and credit
     * 10 gives begin 100, period 30 and 10, end 120. With no preBal every opening value is zero.
     */
    @Override
    protected List<BigDecimal> getNewBalAmtParam(BalanceKey pk, long periodId, BalanceLog logData, BalanceData preBal) {
        List<BigDecimal> param = new ArrayList<>(18);
        // beginfor
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndFor());
        // Opening local amount and quantity follow the same rule as the foreign-currency one: the
        // previous row's closing value, or zero.
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndLocal());
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndQty());
        // debit amt
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());
        // year debit amt
        if (preBal == null || (periodId / GLUtil.YEAR_PERIOD_L) != (preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
            // Periods whose ids give different quotients when divided by GLUtil.YEAR_PERIOD_L are
            // treated as different years, so year totals restart from this log's amounts.
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        } else {
            // Same year as preBal: year-to-date totals carry forward. Example: preBal year debit
            // 200 plus log debit 30 gives 230.
            param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
            param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
            param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
            param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
            param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
            param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
        }
        // endfor
        BigDecimal endfor = BigDecimal.ZERO;
        BigDecimal endlocal = BigDecimal.ZERO;
        BigDecimal endqty = BigDecimal.ZERO;
        if (preBal != null) {
            endfor = preBal.getEndFor();
            endlocal = preBal.getEndLocal();
            endqty = preBal.getEndQty();
        }
        // Closing value is preBal's closing plus debit minus credit, or debit minus credit alone
        // when there is no preBal.
        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
        param.add(endqty.add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        return param;
    }

    /**
     * Returns eighteen values when reCal is true (for RE_UPD_BAL_AMT_SQL) and fifteen when false
     * (for UPD_BAL_AMT_SQL); in both cases the list stops before fcount and fid. With reCal the
     * values are totals, otherwise deltas.
     */
    @Override
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, BalanceLog logData, BalanceData bal, BalanceData preBal, boolean reCal, long startPeriodId) {
        List<BigDecimal> param = new ArrayList<>(18);
        // Only recalculation rewrites the opening balance; it is taken from the previous row's
        // closing value, or the row's own stored opening when there is no previous row.
        if (reCal) {
            // beginfor
            param.add(preBal == null ? bal.getBeginFor() : preBal.getEndFor());
            param.add(preBal == null ? bal.getBeginLocal() : preBal.getEndLocal());
            param.add(preBal == null ? bal.getBeginQty() : preBal.getEndQty());
        }

        // debit amt
        param.add(logData.getDebitFor());
        // The period amounts are the log's amounts in both modes: added as deltas by the
        // incremental statement, written as totals by the recalculation one.
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());

        // Recalculation rebuilds year totals only when there is no previous row or it lies in the
        // same year; a previous row in an earlier year falls to the else branch, where the year
        // restarts from this period.
        if (reCal && (preBal == null || (periodId / GLUtil.YEAR_PERIOD_L) == (preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L))) {
            if (preBal == null) {
                // With no previous balance, the start period keeps the row's stored year totals
                // less its stored period amounts, so totals from outside the recalculated range
                // survive, and adds this period's amounts. Later periods restart from this
                // period's amounts.
                if (periodId != startPeriodId) {
                    param.add(logData.getDebitFor());
                    param.add(logData.getCreditFor());
                    param.add(logData.getDebitLocal());
                    param.add(logData.getCreditLocal());
                    param.add(logData.getDebitQty());
                    param.add(logData.getCreditQty());
                } else {
                    // Example: stored year debit 500, stored period debit 80, new period debit 120
                    // gives 500 - 80 + 120 = 540.
                    param.add(bal.getYearDebitFor().subtract(bal.getDebitFor()).add(logData.getDebitFor()));
                    param.add(bal.getYearCreditFor().subtract(bal.getCreditFor()).add(logData.getCreditFor()));
                    param.add(bal.getYearDebitLocal().subtract(bal.getDebitLocal()).add(logData.getDebitLocal()));
                    param.add(bal.getYearCreditLocal().subtract(bal.getCreditLocal()).add(logData.getCreditLocal()));
                    param.add(bal.getYearDebitQty().subtract(bal.getDebitQty()).add(logData.getDebitQty()));
                    param.add(bal.getYearCreditQty().subtract(bal.getCreditQty()).add(logData.getCreditQty()));
                }
            } else {
                // Year totals chain from the previous row, which the framework has already
                // recalculated, plus this period.
                param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
                param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
                param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
                param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
                param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
                param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
            }
        } else {
            // Incremental mode: year totals grow by the same amounts as the period. Recalculation
            // across a year boundary: year totals become just this period's amounts.
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }

        if (reCal) {
            // param.get(0) to get(2) hold the opening values added at the top, which exist only in
            // reCal mode; closing is opening plus debit minus credit.
            param.add(param.get(0).add(logData.getDebitFor()).subtract(logData.getCreditFor()));
            param.add(param.get(1).add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
            param.add(param.get(2).add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        } else {
            // Incremental mode: the closing delta is the net of this log, for example debit 30 and
            // credit 10 raise each closing column by 20.
            param.add(logData.getDebitFor().subtract(logData.getCreditFor()));
            param.add(logData.getDebitLocal().subtract(logData.getCreditLocal()));
            param.add(logData.getDebitQty().subtract(logData.getCreditQty()));
        }
        return param;
    }

    /**
     * Compares the eighteen amounts in the order begin, period, year, end used by the
     * recalculation parameters. BigDecimal.equals also compares scale, so 1.0 and 1.00 count as
     * different here.
     */
    @Override
    protected boolean equals(BalanceData bal, BigDecimal[] amount) {
        return bal.getBeginFor().equals(amount[0]) &&
                bal.getBeginLocal().equals(amount[1]) &&
                bal.getBeginQty().equals(amount[2]) &&
                bal.getDebitFor().equals(amount[3]) &&
                bal.getCreditFor().equals(amount[4]) &&
                bal.getDebitLocal().equals(amount[5]) &&
                bal.getCreditLocal().equals(amount[6]) &&
                bal.getDebitQty().equals(amount[7]) &&
                bal.getCreditQty().equals(amount[8]) &&
                bal.getYearDebitFor().equals(amount[9]) &&
                bal.getYearCreditFor().equals(amount[10]) &&
                bal.getYearDebitLocal().equals(amount[11]) &&
                bal.getYearCreditLocal().equals(amount[12]) &&
                bal.getYearDebitQty().equals(amount[13]) &&
                bal.getYearCreditQty().equals(amount[14]) &&
                bal.getEndFor().equals(amount[15]) &&
                bal.getEndLocal().equals(amount[16]) &&
                bal.getEndQty().equals(amount[17]);

    }

    /**
     * Carries a log's net change into the balance rows from balIt, batching one statement per row
     * into params. Each row's opening and closing shift by debit minus credit. Rows in the same
     * year also get the log's debit and credit added to their year totals. Rows in later years
     * change only opening and closing.
     */
    @Override
    protected void dealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt, Params params) {
        // Net deltas are computed once and reused for every later row. Example: debit 30, credit
        // 10 gives +20 to each opening and closing column.
        BigDecimal difffor = logData.getDebitFor().subtract(logData.getCreditFor());
        BigDecimal difflocal = logData.getDebitLocal().subtract(logData.getCreditLocal());
        BigDecimal diffqty = logData.getDebitQty().subtract(logData.getCreditQty());
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();

            // The first three values shift the opening, the next three the closing; this order
            // must match both update statements.
            List<Object> param = new ArrayList<>();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // Compares the log's period with each later row's period; only rows with the same
            // GLUtil.YEAR_PERIOD_L quotient have year totals raised.
            if ((periodId / GLUtil.YEAR_PERIOD_L) == (bal.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
                // 同一年度，同时更新本年累计
                param.add(logData.getDebitFor());
                param.add(logData.getCreditFor());
                param.add(logData.getDebitLocal());
                param.add(logData.getCreditLocal());
                param.add(logData.getDebitQty());
                param.add(logData.getCreditQty());
                // Row id is bound last, as the WHERE clause of UPD_CURR_Y_BAL_SQL expects.
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                // 以后年度，只更新期初和期末
                param.add(balId);
                // Later-year rows use the seven-parameter statement with no year-total columns.
                params.addUpdateLaterYBalParam(param.toArray());
            }

            // 记录科目信息
            if (!balIt.hasNext()) {
                // Only the last row from the iterator is recorded, with its own period, in the
                // thread-local map; the map is created on first use and kept for the rest of the
                // thread's work.
                Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>) ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap<>(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                // This key joins org, book type and account table with "-" directly, while both
                // putCache methods build theirs with BalanceTransferUtils.getBalTranferKey.
                String key = bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                // Account ids are appended without a duplicate check, so one account can appear
                // more than once under a period.
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList<>(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }
            }
        }
    }

    /**
     * Recalculation variant of dealNext: later rows shift by the difference between the new period
     * amounts and the old ones stored on preBal, so preBal must be non-null and loaded with its
     * period amounts.
     */
    @Override
    protected void recalDealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt, Params params, BalanceData preBal) {
        // Example: old debit 50 and credit 20, new debit 70 and credit 20 gives a debit delta of
        // 20, a credit delta of 0, and a net of +20 on later openings and closings.
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(preBal.getDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(preBal.getDebitLocal());
        BigDecimal diffDebitqty = logData.getDebitQty().subtract(preBal.getDebitQty());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(preBal.getCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(preBal.getCreditLocal());
        BigDecimal diffCreditqty = logData.getCreditQty().subtract(preBal.getCreditQty());
        BigDecimal difffor = diffDebitfor.subtract(diffCreditfor);
        BigDecimal difflocal = diffDebitlocal.subtract(diffCreditlocal);
        BigDecimal diffqty = diffDebitqty.subtract(diffCreditqty);
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // Same-year rows add the separate debit and credit deltas to their year totals;
            // later-year rows change only opening and closing.
            if ((periodId / GLUtil.YEAR_PERIOD_L) == (bal.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
                param.add(diffDebitfor);
                param.add(diffCreditfor);
                param.add(diffDebitlocal);
                param.add(diffCreditlocal);
                param.add(diffDebitqty);
                param.add(diffCreditqty);
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                // 以后年度，只更新期初和期末
                param.add(balId);
                params.addUpdateLaterYBalParam(param.toArray());
            }

            // 记录科目信息
            if (!balIt.hasNext()) {
                // The same recording as in dealNext: only the last row's account id and period go
                // into the thread-local map.
                Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>) ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap<>(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                String key = bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList<>(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }
            }
        }
    }

    /**
     * Passes the whole thread-local map, which may still be null if nothing was recorded, to
     * BalanceVersionBalCal with true as its second argument.
     */
    @Override
    protected void updateVerBalance() {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>) ThreadCache.get(VER_BAL_ACCT);
        new BalanceVersionBalCal().updateBal(acct, true);
    }

    /**
     * Records the account of one balance row under that row's own period.
     */
    @Override
    protected void putCache(BalanceData bal) {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>) ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap<>(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        // This key comes from BalanceTransferUtils, unlike the string built inline in dealNext and
        // recalDealNext.
        String key = BalanceTransferUtils.getBalTranferKey(bal.getOrgId(), bal.getBtId(), bal.getAccountTableId());
        if (acct.containsKey(key)) {
            long periodId = bal.getPeriodId();
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bal.getAcctId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList<>(10);
            acctIds.add(bal.getAcctId());
            map.put(bal.getPeriodId(), acctIds);
        }
    }

    /**
     * Records the key's account under the given period rather than under a stored row's period,
     * for a balance that exists only as log data and key.
     */
    @Override
    protected void putCache(BalanceLog log, BalanceKey bk, long orgId, long btId, long periodId) {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>) ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap<>(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        String key = BalanceTransferUtils.getBalTranferKey(orgId, btId, bk.getAccountTableId());
        if (acct.containsKey(key)) {
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bk.getAccountId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList<>(10);
            acctIds.add(bk.getAccountId());
            map.put(periodId, acctIds);
        }
    }

    /**
     * Whether the entry-level filter is used is decided once per call, so the SQL text and its
     * parameter array always agree on it.
     */
    @Override
    protected Integer reCalculate(long orgId, long bookTypeId, long periodId, ResultSetHandler<Integer> handler) {
        boolean entryRedundantFilterEnable = VoucherQueryUtils.isEntryRedundantFilterEnable();
        return DB.query(gl, getBillSql(orgId, entryRedundantFilterEnable), getBillParams(orgId, bookTypeId, periodId, entryRedundantFilterEnable), handler);
    }

    @Override
    protected String getTab() {
        return "T_GL_BALANCE";
    }

    @Override
    protected String getLogTab() {
        return "T_GL_BALANCE_LOG";
    }

    @Override
    protected String getLogSql() {
        return LOG_SQL;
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

    @Override
    protected String getUpdLaterYBalSql() {
        return UPD_LATER_Y_BAL_SQL;
    }

    /**
     * orgId does not affect the choice here; only the filter flag picks the statement.
     */
    protected String getBillSql(long orgId, boolean enhanceEntryFilter) {
        return enhanceEntryFilter ? BILL_SQL_ENHANCE : BILL_SQL;
    }

    /**
     * Builds an IN list with size placeholders: the begin string already holds one "?", so the
     * loop adds size - 1 more. Example: size 3 gives "(?,?,?)". A size of 0 or less still leaves
     * one placeholder.
     */
    @Override
    protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
        StringBuilder sb = enhanceEntryFilter ? new StringBuilder(BILL_SQL_ACCOUNT_BEGIN_ENHANCE) : new StringBuilder(BILL_SQL_ACCOUNT_BEGIN);
        for (int i = 1; i < size; i++) {
            sb.append(",").append("?");
        }
        sb.append(BILL_SQL_ACCOUNT_END);
        return sb.toString();
    }

    /**
     * Parameter order follows the WHERE clause: org, book type, period, then entry org and entry
     * period when the filter is on.
     */
    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, boolean enhanceEntryFilter) {
        return enhanceEntryFilter ? new Object[]{orgId, bookTypeId, periodId, orgId, periodId} : new Object[]{orgId, bookTypeId, periodId};
    }

    /**
     * Values are added in placeholder order, ending with the account master ids. The set's size
     * must equal the size given to getBillSqlAccount.
     */
    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterids, boolean enhanceEntryFilter) {
        List<Object> paramList = new ArrayList<>(accountMasterids.size() + 3);
        paramList.addAll(Arrays.asList(orgId, bookTypeId, periodId));
        if (enhanceEntryFilter) {
            paramList.add(orgId);
            paramList.add(periodId);
        }
        // Ids are bound in the set's own iteration order; order does not matter inside an IN list.
        paramList.addAll(accountMasterids);
        return paramList.toArray();
    }

    /**
     * True when opening values are zero and year totals plus this log are zero in all three
     * measures; compareTo ignores scale, so 0.00 counts as zero. Closing values and period amounts
     * are not checked on their own.
     */
    @Override
    protected boolean isBalZero(BalanceData bal, BalanceLog logData) {
        return bal.getBeginFor().compareTo(BigDecimal.ZERO) == 0 &&
                bal.getBeginLocal().compareTo(BigDecimal.ZERO) == 0 &&
                bal.getBeginQty().compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearCreditFor().add(logData.getCreditFor()).compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearCreditLocal().add(logData.getCreditLocal()).compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearCreditQty().add(logData.getCreditQty()).compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearDebitFor().add(logData.getDebitFor()).compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearDebitLocal().add(logData.getDebitLocal()).compareTo(BigDecimal.ZERO) == 0 &&
                bal.getYearDebitQty().add(logData.getDebitQty()).compareTo(BigDecimal.ZERO) == 0;

    }
}
