/*
 * Runs balance or cash flow calculation off the caller's thread. calculator builds a Runnable and
 * passes it to GLThreadService. Inside, the Runnable takes a lock on the organization and book
 * type and calls calculate in a fresh transaction until it reports zero rows. On period close it
 * then recalculates the period and deletes the previous period's already-calculated log rows. The
 * table name "gl_balance_log" selects the balance calculator and lock key, and any other name
 * selects the cash flow ones.
 */
package kd.fi.gl.balcal;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * 余额计算器
 *
 */
public class CalculatorCFs {

    private static final Log logger = LogFactory.getLog("kd.fi.gl.balcal.CalculatorCFs");

    private CalculatorCFs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 异步计算，对同（组织，账簿）串行计算；结账时重算并清理上一期间已计算的日志
     *
     */
    public static void calculator(long orgId, long bookTypeId, Long periodId, String tableName, boolean isClosePeriod) {
        // Every parameter is captured by the lambda. Nothing runs until the thread service
        // executes it.
        Runnable runnable = () -> {
            logger.info("###calculate execute thread");
            LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
            // The lock key is per organization and book type, so balance and cash flow
            // calculations for the same book use separate keys.
            Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
                logger.info("###calculate execute getLock");
                int count = 0;
                // Each pass commits in its own new transaction, so finished batches stay committed
                // if a later pass fails. The loop stops only when calculate returns zero or less;
                // a return of 3, for example, triggers another pass.
                do {
                    try (TXHandle txh = TX.requiresNew()) {
                        count = getCalculator(tableName).calculate(orgId, bookTypeId);
                    }
                } while (count > 0);
                if (isClosePeriod) {
                    // Recalculation and log clearing share one transaction. On any exception it is
                    // marked for rollback, so neither change persists, and the exception is
                    // rethrown.
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            getCalculator(tableName).reCalculate(orgId, bookTypeId, periodId);
                            clearCalculatedLog(orgId, bookTypeId, periodId, tableName);
                        } catch (Exception e) {
                            txh.markRollback();
                            throw e;
                        }
                    }
                }
            });
        };
        GLThreadService.ayncCallBalance(tableName, runnable);
    }

    private static ICalculator getCalculator(String tableName) {
        return "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator() : CalculatorFactory.createCashflowCalculator();
    }

    /**
     * Deletes from tableName the rows with calculated = "1" for the organization, the book type
     * and the period before periodId. If GLUtil finds no previous period, nothing is deleted.
     */
    private static void clearCalculatedLog(long orgId, long bookTypeId, long periodId, String tableName) {
        DynamicObject period = GLUtil.getPreviousPeriod(periodId);
        if (Objects.nonNull(period)) {
            QFilter forg = new QFilter("org", "=", orgId);
            QFilter fbooktype = new QFilter("booktype", "=", bookTypeId);
            QFilter fperiod = new QFilter("period", "=", period.getLong("id"));
            QFilter fcalculated = new QFilter("calculated", "=", "1");
            try (DataSet s =
                QueryServiceHelper.queryDataSet("gl_clearlog", tableName, "id", new QFilter[]{forg, fbooktype, fperiod, fcalculated}, null)) {
                // Ids are deleted in batches of 500. For example, 1,201 matching ids give two
                // deletes inside the loop and a final delete of 201 after it.
                Set<Object> idSet = new HashSet<>(16);
                int index = 0;
                while (s.hasNext()) {
                    idSet.add(s.next().getLong("id"));
                    index++;
                    if (index >= 500) {
                        DeleteServiceHelper.delete(tableName, new QFilter("id", "in", idSet).toArray());
                        idSet.clear();
                        index = 0;
                    }
                }
                // Flushes the last partial batch. When the count is an exact multiple of 500, the
                // set is already empty and no extra delete runs.
                if (!idSet.isEmpty()) {
                    DeleteServiceHelper.delete(tableName, new QFilter("id", "in", idSet).toArray());
                }
            }
        }
    }
}
