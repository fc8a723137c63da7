/*
 * Backfills the org and period columns of every voucher entry row from its voucher header,
 * splitting the work between one producer thread and queued update tasks. run pages through
 * gl_voucher in ascending id order, groups the ids into fixed-size lists and offers each list as a
 * VoucherEntryUpdateTask on the shared queue, waiting while the queue is full. Each task runs
 * batchUpdateEntry in its own transaction and adds the updated row count to the consumer's total.
 * The producer's isAllTaskProduced flag, the consumer's abort flag and its finish latch are the
 * state both sides share, and a cancel or failure in any task sets the abort flag so later tasks
 * skip their update.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.threads.Producer;

public class VoucherEntryInitProducer extends Producer {

    private static final Log LOG = LogFactory.getLog(VoucherEntryInitProducer.class);

    public VoucherEntryInitProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
        super(sharedQueue, taskIdentifier, isAbort);
    }

    @Override
    public void run() {
        final String logPrefix = "producer for " + taskIdentifier;
        this.startTick = System.currentTimeMillis();
        // The cursor starts at the configured id, default -1, so the first query takes every id
        // above -1; each pulled row pushes it to the highest id seen, so the next query resumes
        // after the last page.
        long voucherIdCursor = Long.parseLong(AppHelper.getSystemProperty("fi.gl.voucher.entryredundant.initstartid", "-1"));
        int cycle = 0;
        try {
            // cancel listener, checked once per pulled batch
            while (true) {
                // The key is rebuilt and read on every pass, so setting
                // fi.gl.batchprocess.<taskIdentifier>.iscancel to true stops the producer before
                // its next query; tasks already queued are not withdrawn here.
                final String keyOfForceCancel = String.format("fi.gl.batchprocess.%s.iscancel",taskIdentifier);
                LOG.info(logPrefix + ", force cancel property key:" + keyOfForceCancel);
                final boolean isForceCancel = Boolean.parseBoolean(AppHelper.getSystemProperty(keyOfForceCancel, "false"));
                if (isForceCancel) {
                    LOG.error(logPrefix + "producer: ABORT on force cancel");
                    this.isAllTaskProduced.getAndSet(true);
                    return;
                }
                // pull some ids
                int pullIdBatchSize = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.voucher.entryredundant.batchidcnt", "100000"));
                int taskIdBatchSize = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.voucher.entryredundant.taskidcnt", "10000"));
                // Sorted by id and limited to pullIdBatchSize rows, this pages by key: only ids
                // above the cursor are fetched, so as long as the cursor only grows no voucher is
                // read twice.
                try (DataSet voucherDs = QueryServiceHelper.queryDataSet(Producer.class + ".fullBatchUpdate", "gl_voucher",
                        "id,org,period", new QFilter("id", ">", voucherIdCursor).toArray(), "id",
                        pullIdBatchSize)) {
                    cycle++;
                    // An empty page means no voucher id lies above the cursor, the only normal end
                    // of the loop.
                    if (!voucherDs.hasNext()) {
                        LOG.info(logPrefix + "producer: end, cost:" + (System.currentTimeMillis() - this.startTick));
                        this.isAllTaskProduced.getAndSet(true);
                        return;
                    }
                    LOG.info(logPrefix + "producer: batch:" + cycle);
                    // generate tasks

                    Map<Long, VoucherUpdateParam> params = new HashMap<>(taskIdBatchSize);
                    while (voucherDs.hasNext()) {
                        Row row = voucherDs.next();
                        long vid = row.getLong("id");
                        params.put(vid, new VoucherUpdateParam(vid, row.getLong("org"), row.getLong("period")));
                        // Rows arrive in id order, so this normally takes the latest id; the check
                        // keeps the cursor from moving backwards.
                        if (vid > voucherIdCursor) {
                            voucherIdCursor = vid;
                        }
                        // process task by update param pieces
                        if (params.size() >= taskIdBatchSize && !params.isEmpty()) {
                            // produce new task
                            int curTaskIndex = this.produceTaskCnt.incrementAndGet();
                            // The values are copied into a new list before the map is cleared, so
                            // the task owns its list and its later clear() does not touch the
                            // producer's map.
                            final List<VoucherUpdateParam> voucherUpdateParams = new ArrayList<>(params.values());
                            final VoucherEntryUpdateTask newTask = new VoucherEntryUpdateTask(voucherUpdateParams, curTaskIndex,
                                    consumer, this, taskIdentifier);
                            params.clear();
                            // offer does not block, so a full queue is retried every two seconds;
                            // an interrupt during the sleep ends up in the outer catch.
                            while (!taskQueue.offer(newTask)) {
                                // full queue block, wait
                                Thread.sleep(2000);
                            }
                            LOG.info(String.format(logPrefix + "producer: generate task index: %s with %s in cycle: %s, voucher id cursor: %s",
                                    this.produceTaskCnt.get(), voucherUpdateParams.size(),
                                    cycle,
                                    voucherIdCursor));
                        }
                    }
                    // Flushes the rest of the page: with the defaults, a last page of 25000 ids
                    // yields two full tasks inside the loop and one task of 5000 here.
                    if (!params.isEmpty()) {
                        // produce new task
                        int curTaskIndex = this.produceTaskCnt.incrementAndGet();
                        final List<VoucherUpdateParam> voucherUpdateParams = new ArrayList<>(params.values());
                        while (!taskQueue.offer(new VoucherEntryUpdateTask(voucherUpdateParams, curTaskIndex,
                                consumer, this, taskIdentifier))) {
                            // full queue block, wait
                            Thread.sleep(2000);
                        }
                        LOG.info(String.format(logPrefix + "producer: generate task index: %s with %s in cycle: %s, voucher id cursor: %s",
                                this.produceTaskCnt.get(), params.size(),
                                cycle,
                                voucherIdCursor));
                    }
                }
            }
        } catch (Exception e) {
            // An error ends the producer without setting isAllTaskProduced, and the finally block
            // logs the running time in either case.
            LOG.error(logPrefix + "producer: ABORT on error:" + e.getMessage(), e);
            return;
        } finally {
            LOG.info(logPrefix + "producer keep alive during: " + (System.currentTimeMillis() - this.startTick));
        }
    }

    /**
     * Writes each voucher's org and period into all of its entry rows with one batched statement
     * on the gl route, and returns the sum of the per-statement counts, that is the entry rows
     * touched; an empty collection skips the database and returns 0. Example: two vouchers with 3
     * and 4 entries give counts {3, 4} and a result of 7.
     */
    private static int batchUpdateEntry(Collection<VoucherUpdateParam> params) {
        if (!CollectionUtils.isEmpty(params)) {
            // update full table for new org/period field
            final int[] updateRowCnts = DB.executeBatch(DBRoute.of("gl"),
                    "update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ",
                    params.stream().map(x -> x.build()).collect(Collectors.toList()));
            return Arrays.stream(updateRowCnts).sum();
        }
        return 0;
    }

    /**
     * One queued unit of work over one id list; call updates the entries of its vouchers and, on
     * the way out, decides whether the whole job has ended.
     */
    public static class VoucherEntryUpdateTask implements Callable {

        private final Collection<VoucherUpdateParam> batchUpdateParams;
        private final Consumer consumer;
        private final Producer producer;
        private final String taskIdentifier;
        private final int curTaskIndex;

        public VoucherEntryUpdateTask(Collection<VoucherUpdateParam> batchUpdateParams,
                                      int curTaskIndex,
                                      Consumer consumer,
                                      Producer producer,
                                      String taskIdentifier) {
            this.batchUpdateParams = batchUpdateParams;
            this.consumer = consumer;
            this.producer = producer;
            this.taskIdentifier = taskIdentifier;
            this.curTaskIndex = curTaskIndex;
        }

        @Override
        public Object call() throws Exception { // NOSONAR
            final String logPrefix = "VoucherEntryUpdateTask_" + taskIdentifier;
            final long taskTick = System.currentTimeMillis();
            try {
                // cancel listener
                final boolean isForceCancel = Boolean
                        .parseBoolean(AppHelper.getSystemProperty("fi.gl.voucher.entryredundant.iscancel", "false"));
                // Once this property is true the shared abort flag is set, so this task and every
                // later one skip their update.
                if (isForceCancel) {
                    LOG.error(logPrefix + "consumer,ABORT on force cancel");
                    this.consumer.getIsAbort().getAndSet(true);
                }
                // global is aborted
                if (this.consumer.getIsAbort().get()) {
                    LOG.info(logPrefix + "consumer,worker aborted.");
                    return null;
                }
                // Each task gets its own new transaction, so a failure rolls back only this task's
                // batch while batches committed by other tasks stay.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // batch do update, and collect exception
                        final int updateRowsCnt = batchUpdateEntry(batchUpdateParams);
                        // The total counts entry rows, not vouchers.
                        this.consumer.getTotalHandleItemCnt().getAndAdd(updateRowsCnt);
                        LOG.info(logPrefix + String.format("consumer,worker task index: %s, update voucher size: %s, update entry rows: %s, cost: %s.",
                                this.curTaskIndex,
                                this.batchUpdateParams.size(),
                                updateRowsCnt,
                                (System.currentTimeMillis() - taskTick)));
                        // release the processed params
                        this.batchUpdateParams.clear();
                    } catch (Exception e) {
                        // catch the error and roll back
                        tx.markRollback();
                        // mark error, for listener
                        this.consumer.getIsAbort().getAndSet(true);
                        // The list is cleared only on success, so the size logged here is the
                        // batch that was rolled back.
                        LOG.error(logPrefix + String.format("consumer,worker update voucher size: %s, failed on : %s",
                                this.batchUpdateParams.size(), e.getMessage()), e);
                    }
                }
            } finally {
                // Success is judged by whether the producer has made its last task and every other
                // task it made has ended, so only the last task to end counts down the latch.
                final boolean isFullSuccess = !this.consumer.getIsAbort().get() && this.consumer.isLastTaskEnding();
                // Under abort this branch runs for every task that ends, not only the last one, so
                // the latch can be counted down more than once.
                if (this.consumer.getIsAbort().get() || isFullSuccess) {
                    // abort or last task reach this
                    LOG.info(logPrefix + "consumer, all tasks are processed or is abort, close thread pool, cost:" +
                            (System.currentTimeMillis() - this.producer.getStartTick()));
                    LOG.info(logPrefix + String.format("consumer,SUMMARY: submitted task: %s, consumed task: %s, is Abort:%s",
                            this.consumer.getSubmittedTaskCnt().get(),
                            this.consumer.getConsumedTaskCnt().get(),
                            this.consumer.getIsAbort().get()));
                    this.consumer.getFinishLatch().countDown();
                }
            }
            return null;
        }
    }

    /**
     * Carries one voucher's id with the org and period to copy into its entry rows.
     */
    public static class VoucherUpdateParam {
        private long voucherId;
        private long orgId;
        private long periodId;

        public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
            this.voucherId = voucherId;
            this.orgId = orgId;
            this.periodId = periodId;
        }

        /**
         * The order must match the placeholders of the update statement: forgid, fperiodid, then
         * fid.
         */
        public Object[] build() {
            return new Object[]{orgId, periodId, voucherId};
        }

        public long getVoucherId() {
            return voucherId;
        }
    }
}
