/*
 * Applies change rows to a period-ranged balance table. calculate reads pending log rows,
 * reCalculate and reCalculateByAccount read rows for one period, and all three feed the same row
 * loop. The loop cuts rows into batches by period and key, loads the existing balance rows for
 * each batch, and decides per key whether to update, split, insert or merge a range. Each batch's
 * writes are gathered in a Params instance and committed in one new transaction, together with
 * marking its log rows calculated. Subclasses supply the tables, SQL, key fields and amount
 * arithmetic, and the column order of the parameter arrays built here must match their SQL.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.util.GLUtil;

/**
 * D is a stored balance row, L the accumulated log amounts for one key, and K the key of a balance
 * series; keys are compared with equals and used in hash maps, so getPK must return equal keys for
 * rows of the same series.
 */
public abstract class AbstractCalculator<D extends Data, L extends Log, K extends Key> implements ICalculator {
    /**
     * Soft limit on distinct keys per batch.
     */
    private static final int MAX_RECORD_NUM = 200;
    /**
     * Chunk threshold for setCalculateStatus: a chunk is flushed only once it holds more than this
     * many ids, so a full chunk carries 2001 ids.
     */
    private static final int MAX_UPDATE_PARAM_NUM = 2000;
    /**
     * Every query and write in this class goes through this route.
     */
    protected static final DBRoute gl = DBRoute.of("gl");
    private static kd.bos.logging.Log logger = LogFactory.getLog("kd.fi.gl.balcal.AbstractCalculator");

    public AbstractCalculator() {
    }

    /**
     * Runs the subclass log query bound to org and book type and feeds each row to the loop as
     * normal (non-recalculation) input; the processed row count is returned.
     */
    public int calculate(long orgId, long bookTypeId) {
        return DB.query(gl, this.getLogSql(), this.getLogParams(orgId, bookTypeId), new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws Exception {
                return updateBalance(orgId, bookTypeId, rs, false, 0L);
            }
        });
    }

    /**
     * The subclass runs its own query for the period and hands the result set back to the shared
     * loop with reCal set to true.
     */
    public int reCalculate(long orgId, long bookTypeId, long periodId) {
        return reCalculate(orgId, bookTypeId, periodId, new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws Exception {
                return updateBalance(orgId, bookTypeId, rs, true, periodId);
            }
        });
    }

    /**
     * The entry-redundant-filter flag is read once and passed to both the SQL builder and the
     * parameter builder so the placeholders and values agree; the SQL gets as many account
     * placeholders as the set has ids.
     */
    public int reCalculateByAccount(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds) {
        boolean entryRedundantFilterEnable = VoucherQueryUtils.isEntryRedundantFilterEnable();
        return DB.query(gl, getBillSqlAccount(orgId, accountMasterIds.size(), entryRedundantFilterEnable),
                getBillParams(orgId, bookTypeId, periodId, accountMasterIds, entryRedundantFilterEnable),
                new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws Exception {
                return updateBalance(orgId, bookTypeId, rs, true, periodId);
            }
        });
    }

    private Integer updateBalance(long orgId, long bookTypeId, ResultSet rs, boolean reCal, long periodId)
            throws SQLException {
        long startPeriodId = 0L;
        // Recalculation needs the book's start period: cash flow uses cashinitperiod and returns 0
        // without reading rows when the target period is earlier or cashinitperiod is 0; balances
        // use startperiod.
        if (reCal) {
            QFilter forg = new QFilter("org", "=", orgId);
            QFilter fbt = new QFilter("bookstype", "=", bookTypeId);
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                    "startperiod, cashinitperiod", new QFilter[]{forg, fbt});
            boolean isCash = this instanceof CashflowCalculator;
            long cashInitPid = book.getLong("cashinitperiod");
            if (isCash && (periodId < cashInitPid || cashInitPid == 0L)) {
                return 0;
            }
            startPeriodId = isCash ? cashInitPid : book.getLong("startperiod");
        }
        List<Long> logIds = new ArrayList<>();
        LogList<K> logList = new LogList<>();
        Set<Long> voucherIds = new HashSet<>(16);
        // periodIdList holds the end-period ids at or after the batch period; periodListStart
        // records which period it was fetched for (0 means none yet), so consecutive batches in
        // the same period reuse it without another lookup.
        List<Long> periodIdList = null;
        // pk and period hold the previous row's key and period; the flush test below never fires
        // between two rows with the same key and period, so such rows always land in one batch.
        K pk = null;
        long period = 0L;
        long periodListStart = 0L;
        int rowCount = 0;
        while (rs.next()) {
            long rowPeriod = rs.getLong("fperiodid");
            K rowKey = this.getPK(rs);

            // flush when the period changes, or when the key changes and the batch is full
            if (!logList.isEmpty() && (period != rowPeriod || !rowKey.equals(pk) && logList.size() >= MAX_RECORD_NUM)) {
                if (period != periodListStart) {
                    periodListStart = period;
                    if (this instanceof CashflowCalculator) {
                        periodIdList = PeriodUtil.getCashflowAvailableEndPeriodIds(">=", period, new Long[]{orgId});
                    } else {
                        periodIdList = PeriodUtil.getAvailableEndPeriodIds(">=", period, new Long[]{orgId});
                    }
                }

                // period is still the previous row's period here, because it is only advanced
                // after the current row is added; for rows (p1,k1),(p1,k2),(p2,k1) the third row
                // triggers a write of the p1 batch {k1,k2} and then starts the p2 batch.
                this.updateBalance(orgId, bookTypeId, period, logList, logIds, periodIdList, reCal, startPeriodId,
                        voucherIds);
            }

            // Only normal balance calculation collects vouchers with fcount > 0; their temporary
            // copies are deleted once the batch of this row commits.
            if (!reCal && this instanceof BalanceCalculator && rs.getInt("fcount") > 0) {
                voucherIds.add(rs.getLong("fvoucherid"));
            }

            logList.add(rowKey, this.getLogData(rs));
            // Log ids are collected only in normal calculation, so recalculation marks no log rows
            // as calculated.
            if (!reCal) {
                logIds.add(rs.getLong("fid"));
            }

            period = rowPeriod;
            pk = rowKey;
            ++rowCount;
        }

        // The batch still open after the last row is written here; periodListStart is not advanced
        // because no further batch follows.
        if (!logList.isEmpty()) {
            if (period != periodListStart) {
                if (this instanceof CashflowCalculator) {
                    periodIdList = PeriodUtil.getCashflowAvailableEndPeriodIds(">=", period, new Long[]{orgId});
                } else {
                    periodIdList = PeriodUtil.getAvailableEndPeriodIds(">=", period, new Long[]{orgId});
                }
            }

            this.updateBalance(orgId, bookTypeId, period, logList, logIds, periodIdList, reCal, startPeriodId,
                    voucherIds);
        }

        // Subclass hook run once after all batches, even when the result set was empty.
        this.updateVerBalance();
        return rowCount;
    }

    /**
     * Adjacent balance rows of a key share a boundary: splitting at period P sets the old row's
     * fendperiodid to P and the new row starts at P. Each log key takes one of four paths: update
     * the row starting at P, split a row starting before P, insert a row ending where the first
     * later row starts, or insert an open-ended row when the key has no balance.
     */
    private void updateBalance(long orgId, long bookTypeId, long periodId, LogList<K> logList, List<Long> logIds,
                               List<Long> periodList, boolean reCal, long startPeriodId, Set<Long> voucherIds) {
        Map<K, List<D>> balData = this.getBalanceData(orgId, bookTypeId, logList, periodList, reCal);
        AbstractCalculator<D, L, K>.Params params = new Params();

        for (Map.Entry<K, Log> entry : logList.getData().entrySet()) {
            K key = entry.getKey();
            L logData = (L) entry.getValue();
            // computeIfAbsent with a mapping that returns null adds nothing, so this is a plain
            // lookup yielding null for keys without balance rows; loaded keys that are absent from
            // the log are never visited.
            List<D> balList = balData.computeIfAbsent(key, k -> null);
            if (balList != null && !balList.isEmpty()) {
                Iterator<D> it = balList.iterator();
                if (it.hasNext()) {
                    D bal = it.next();
                    D preBal = null;
                    // A first row ending exactly at P is the range just before P; it becomes
                    // preBal and the next row is the one to change, e.g. rows 1–3 and 3–MAX with
                    // P=3 give preBal 1–3 and bal 3–MAX.
                    if (bal.getEndPeriodId() == periodId && it.hasNext()) {
                        preBal = bal;
                        bal = it.next();
                    }

                    // Only the last row in the list, the one with the highest end period, is
                    // cached.
                    if (!it.hasNext()) {
                        this.putCache(bal);
                    }

                    if (bal.getPeriodId() == periodId) {
                        // When the combined count reaches zero and either a preceding range exists
                        // or the amounts net to zero, the row starting at P is deleted; with
                        // preBal, its end is stretched to the deleted row's end, so 1–3 plus 3–MAX
                        // becomes 1–MAX.
                        if (bal.getCount() + logData.getCount() == 0
                                && (preBal != null || this.isBalZero(bal, logData))) {
                            params.addRemoveBalId(bal.getId());
                            if (preBal != null) {
                                params.addUpdateEndPeriodParam(new Object[]{bal.getEndPeriodId(), preBal.getId()});
                            }
                        }

                        // An empty array means recalculation found the stored amounts unchanged,
                        // so neither the update nor propagation to later rows is queued.
                        Object[] param = this.getUpdateBalParam(periodId, logData, bal, preBal, reCal,
                                startPeriodId);
                        if (param.length > 0) {
                            params.addUpdateBalParam(param);
                            if (!reCal) {
                                this.dealNext(periodId, logData, it, params);
                            } else {
                                this.recalDealNext(periodId, logData, it, params, bal);
                            }
                        }
                        continue;
                    }

                    // Split: the existing row is cut to end at P and a new row from P to its old
                    // end carries bal's amounts plus the log amounts, e.g. 1–MAX with P=3 becomes
                    // 1–3 and 3–MAX.
                    if (bal.getPeriodId() < periodId) {
                        long endPeriodId = bal.getEndPeriodId();
                        params.addUpdateEndPeriodParam(new Object[]{periodId, bal.getId()});
                        params.addNewBalParam(
                                this.getNewBalParam(orgId, bookTypeId, periodId, key, logData, bal, endPeriodId));
                        this.dealNext(periodId, logData, it, params);
                        continue;
                    }

                    // Every loaded row starts after P, so a new row from P up to the first row's
                    // start is inserted without predecessor amounts, and dealNext walks the full
                    // list from its beginning.
                    long endPeriodId = bal.getPeriodId();
                    params.addNewBalParam(
                            this.getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, endPeriodId));
                    this.dealNext(periodId, logData, balList.iterator(), params);
                }
                continue;
            }

            // The key has no balance rows: an open-ended row from P to GLUtil.MAX_PERIOD is
            // inserted and the log itself is cached.
            params.addNewBalParam(getNewBalParam(orgId, bookTypeId, periodId, key, logData, null, GLUtil.MAX_PERIOD));
            this.putCache(logData, key, orgId, bookTypeId, periodId);
        }

        // logList is cleared only after storeDB returns; on failure the exception propagates with
        // the batch still held.
        this.storeDB(params, logIds, reCal, voucherIds);
        logList.clear();
    }

    protected abstract boolean isBalZero(D balData, L logData);

    protected abstract void updateVerBalance();

    protected abstract void putCache(D balData);

    protected abstract void putCache(L logData, K key, long orgId, long bookTypeId, long periodId);

    protected abstract Integer reCalculate(long orgId, long bookTypeId, long periodId, ResultSetHandler<Integer> handler);

    private void storeDB(AbstractCalculator<D, L, K>.Params params, List<Long> logIds, boolean reCal,
                         Set<Long> voucherIds) {
        // Each batch commits in its own new transaction, so batches written earlier stay committed
        // if a later one fails.
        TXHandle txHandle = TX.requiresNew(this.getClass().getName() + "update");
        Throwable primaryError = null;

        try {
            try {
                // Statements run in this order inside one transaction: deletes, end-period
                // updates, inserts, amount updates, current-year then later-year updates, then log
                // status and temporary voucher deletion.
                if (!params.getRemoveBalIds().isEmpty()) {
                    DB.execute(gl, this.getRemoveBalSql(params.getRemoveBalIds().size()),
                            params.getRemoveBalIds().toArray());
                }

                if (!params.getUpdateEndPeriodParams().isEmpty()) {
                    DB.executeBatch(gl, "UPDATE " + this.getTab() + " set fendperiodid = ? where fid = ?",
                            params.getUpdateEndPeriodParams());
                }

                if (!params.getNewBalParams().isEmpty()) {
                    DB.executeBatch(gl, this.getInsertBalSql(), params.getNewBalParams());
                }

                if (!params.getUpdateBalParams().isEmpty()) {
                    DB.executeBatch(gl, this.getUpdBalSql(reCal), params.getUpdateBalParams());
                }

                if (!params.getUpdateCurrYBalParams().isEmpty()) {
                    DB.executeBatch(gl, this.getUpdCurrYBalSql(), params.getUpdateCurrYBalParams());
                }

                if (!params.getUpdateLaterYBalParams().isEmpty()) {
                    DB.executeBatch(gl, this.getUpdLaterYBalSql(), params.getUpdateLaterYBalParams());
                }

                this.setCalculateStatus(logIds);
                if (!voucherIds.isEmpty()) {
                    TempVoucherService.deleteByIds(voucherIds.toArray(new Long[0]));
                    TempVoucherCFService.deleteByIds(voucherIds.toArray(new Long[0]));
                }
            } catch (Exception ex) {
                // Marking rollback before rethrowing makes closing the handle undo the whole
                // batch, log status changes included.
                txHandle.markRollback();
                throw ex;
            } finally {
                // logIds and voucherIds are cleared even on failure so the next batch does not mark
                // these rows or delete these vouchers again.
                logIds.clear();
                voucherIds.clear();
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            // While an error is already propagating, a failure in close is attached as suppressed
            // so the original exception is the one thrown.
            if (txHandle != null) {
                if (primaryError != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }
            }

        }

    }

    /**
     * Builds one placeholder per id, e.g. count 3 gives "where fid in (?,?,?)"; storeDB only calls
     * it with a non-empty id set.
     */
    private String getRemoveBalSql(int count) {
        StringBuilder sql = new StringBuilder();
        sql.append("delete from ").append(this.getTab()).append(" where fid in (");

        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sql.append(",");
            }

            sql.append("?");
        }

        sql.append(")");
        return sql.toString();
    }

    /**
     * Groups the loaded balance rows by key; rows are appended in result order, so each key's list
     * keeps the fendperiodid order that updateBalance relies on.
     */
    private Map<K, List<D>> getBalanceData(long orgId, long bookTypeId, LogList<K> logList,
                                           List<Long> periodIdList, boolean reCal) {
        SqlBuilder sqlBuilder = getBalSqlBuilder(orgId, bookTypeId, periodIdList, logList, reCal);
        return DB.query(gl, sqlBuilder, new ResultSetHandler<Map<K, List<D>>>() {
            public Map<K, List<D>> handle(ResultSet rs) throws Exception {
                Map<K, List<D>> data = new HashMap<>();

                while (rs.next()) {
                    K key = getPK(rs);
                    List<D> dataList = data.computeIfAbsent(key, k -> new ArrayList<>());
                    dataList.add(getBalanceData(rs, reCal));
                }

                return data;
            }
        });
    }

    /**
     * Filters by org, book type and end period, then one IN per key field over the distinct values
     * in the batch; per-column IN also matches combinations absent from the batch, e.g. keys
     * (1,10) and (2,20) also match (1,20), and those rows are simply never visited.
     */
    private SqlBuilder getBalSqlBuilder(long orgId, long bookTypeId, List<Long> periodIdList, LogList<K> logList,
                                        boolean reCal) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT fid,fperiodid,fendperiodid,forgid,fbooktypeid,");
        String[] keys = getKeyFields();
        for (String key : keys) {
            sql.append(key).append(",");
        }
        sql.append(getAmountSelectFields(reCal));
        sql.append(", fcount").append(" FROM ").append(this.getTab()).append(" where forgid = ?", orgId)
                .append(" and fbooktypeid=? and", bookTypeId).appendIn(" fendperiodid", periodIdList.toArray());
        // collect the distinct values of each key field over all log keys
        Object[] params = new Object[keys.length];
        for (int j = 0; j < keys.length; j++) {
            params[j] = new HashSet<>(200);
        }
        Set<K> logKeys = logList.getData().keySet();
        for (K key : logKeys) {
            int i = 0;
            // Values are placed by position, so getKeyValues must return as many values as
            // getKeyFields has fields, in the same order.
            for (long keyValue : key.getKeyValues()) {
                ((Set<Long>) params[i++]).add(keyValue);
            }
        }
        for (int j = 0; j < keys.length; j++) {
            sql.append(" and ");
            sql.appendIn(keys[j], ((Set<Long>) params[j]).toArray());
        }

        sql.append(" ORDER BY fendperiodid");
        return sql;
    }

    private Object[] getLogParams(long orgId, long bookTypeId) {
        return new Object[]{orgId, bookTypeId};
    }

    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId,
                                              boolean entryRedundantFilterEnable);

    protected abstract Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds,
                                              boolean entryRedundantFilterEnable);

    /**
     * Ids are written in chunks to bound the size of each IN list; the caller clears logIds
     * afterwards.
     */
    private void setCalculateStatus(List<Long> logIds) {
        if (logIds.isEmpty()) {
            return;
        }
        List<Long> logs = new ArrayList<>(MAX_UPDATE_PARAM_NUM);
        for (Long id : logIds) {
            if (logs.size() > MAX_UPDATE_PARAM_NUM) {
                this.updateLogStatus(logs);
                logs.clear();
            }

            logs.add(id);
        }
        if (!logs.isEmpty()) {
            updateLogStatus(logs);
        }
    }

    /**
     * Sets fcalculated to '1' for the given ids in the subclass log table.
     */
    private void updateLogStatus(List<Long> logIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update ");
        sqlBuilder.append(this.getLogTab());
        sqlBuilder.appendIn(" set fcalculated='1' where fid ", logIds.toArray());
        DB.execute(gl, sqlBuilder);
    }

    /**
     * Parameter order is new id, org, book type, start period, end period, key values, subclass
     * amounts, count; it must follow the column order of getInsertBalSql.
     */
    protected Object[] getNewBalParam(long orgId, long bookTypeId, long periodId, K pk, L logData, D preBalData,
                                      long endPeriodId) {
        long[] keys = pk.getKeyValues();
        List<Object> param = new ArrayList<>(keys.length);
        param.add(this.genId());
        param.add(orgId);
        param.add(bookTypeId);
        param.add(periodId);
        param.add(endPeriodId);

        for (int i = 0; i < keys.length; ++i) {
            param.add(keys[i]);
        }

        param.addAll(this.getNewBalAmtParam(pk, periodId, logData, preBalData));
        param.add(logData.getCount());
        return param.toArray();
    }

    /**
     * Parameter order is amounts, count, then the balance id as the last value, matching the
     * placeholders of getUpdBalSql.
     */
    private Object[] getUpdateBalParam(long periodId, L logData, D bal, D preBal, boolean reCal,
                                       long startPeriodId) {
        List<BigDecimal> updParam = getUpdateBalAmtParam(periodId, logData, bal, preBal, reCal, startPeriodId);
        if (reCal && this.equals(bal, updParam.toArray(new BigDecimal[0]))) {
            return new Object[0];
        }

        List<Object> param = new ArrayList<>();
        param.addAll(updParam);
        param.add(logData.getCount());
        param.add(bal.getId());
        return param.toArray();
    }

    /**
     * Builds the balance query with positional placeholders: periodNum placeholders for end
     * periods and keyNum OR-ed groups, each matching every key field exactly.
     */
    private String getBalSql(int keyNum, int periodNum, boolean reCal) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fid,fperiodid,fendperiodid,forgid,fbooktypeid,");
        String[] keys = this.getKeyFields();
        for (String key : keys) {
            sql.append(key).append(",");
        }

        sql.append(getAmountSelectFields(reCal));
        sql.append(", fcount");
        sql.append(" FROM ").append(this.getTab()).append(" where forgid = ? and fbooktypeid=? and fendperiodid in (");
        for (int i = 0; i < periodNum; ++i) {
            if (i > 0) {
                sql.append(",");
            }

            sql.append("?");
        }

        sql.append(") and (");
        for (int i = 0; i < keyNum; ++i) {
            if (i > 0) {
                sql.append(" or ");
            }

            sql.append(" (");
            for (int j = 0; j < keys.length; ++j) {
                if (j > 0) {
                    sql.append(" and ");
                }

                sql.append(keys[j]).append(" = ? ");
            }

            sql.append(") ");
        }

        sql.append(" ) ");
        sql.append(" ORDER BY fendperiodid");
        return sql.toString();
    }

    /**
     * New balance ids come from DB.genLongId keyed by the balance table name.
     */
    private long genId() {
        return DB.genLongId(this.getTab());
    }

    protected abstract boolean equals(D balData, BigDecimal[] amounts);

    protected abstract List<BigDecimal> getNewBalAmtParam(K pk, long periodId, L logData, D preBalData);

    protected abstract List<BigDecimal> getUpdateBalAmtParam(long periodId, L logData, D bal, D preBal, boolean reCal,
                                                             long startPeriodId);

    protected abstract void dealNext(long periodId, L logData, Iterator<D> it, AbstractCalculator<D, L, K>.Params params);

    protected abstract void recalDealNext(long periodId, L logData, Iterator<D> it,
                                          AbstractCalculator<D, L, K>.Params params, D bal);

    protected abstract String getTab();

    protected abstract String getLogTab();

    protected abstract String getLogSql();

    protected abstract String getBillSqlAccount(long orgId, int accountNum, boolean entryRedundantFilterEnable);

    protected abstract String getAmountSelectFields(boolean reCal);

    protected abstract String[] getKeyFields();

    protected abstract String getUpdBalSql(boolean reCal);

    protected abstract String getInsertBalSql();

    protected abstract String getUpdCurrYBalSql();

    protected abstract String getUpdLaterYBalSql();

    protected abstract K getPK(ResultSet rs) throws SQLException;

    protected abstract L getLogData(ResultSet rs) throws SQLException;

    protected abstract D getBalanceData(ResultSet rs, boolean reCal) throws SQLException;

    /**
     * Collects one batch's write parameters; a fresh instance is made per batch, and removeBalIds
     * is a set, so repeated ids collapse into one delete.
     */
    class Params {
        private List<Object[]> newBalParams = new ArrayList<>();
        private List<Object[]> updateEndPeriodParams = new ArrayList<>();
        private List<Object[]> updateBalParams = new ArrayList<>();
        private List<Object[]> updateCurrYBalParams = new ArrayList<>();
        private List<Object[]> updateLaterYBalParams = new ArrayList<>();
        private Set<Long> removeBalIds = new HashSet<>();

        Params() {
        }

        public void addNewBalParam(Object[] param) {
            this.newBalParams.add(param);
        }

        public void addUpdateEndPeriodParam(Object[] param) {
            this.updateEndPeriodParams.add(param);
        }

        public void addUpdateBalParam(Object[] param) {
            this.updateBalParams.add(param);
        }

        public void addUpdateCurrYBalParam(Object[] param) {
            this.updateCurrYBalParams.add(param);
        }

        public void addUpdateLaterYBalParam(Object[] param) {
            this.updateLaterYBalParams.add(param);
        }

        public void addRemoveBalId(long balId) {
            this.removeBalIds.add(balId);
        }

        public List<Object[]> getNewBalParams() {
            return this.newBalParams;
        }

        public List<Object[]> getUpdateEndPeriodParams() {
            return this.updateEndPeriodParams;
        }

        public List<Object[]> getUpdateBalParams() {
            return this.updateBalParams;
        }

        public List<Object[]> getUpdateCurrYBalParams() {
            return this.updateCurrYBalParams;
        }

        public List<Object[]> getUpdateLaterYBalParams() {
            return this.updateLaterYBalParams;
        }

        public Set<Long> getRemoveBalIds() {
            return this.removeBalIds;
        }
    }
}
