/*
 * Worker callable that turns one batch of voucher ids into end-of-period reciprocal records and
 * adds the handled entry count to the consumer's shared counter. Before doing any work it checks a
 * fixed system property for a forced cancel and then the shared abort flag, and it returns at once
 * if either is set. Any exception from the save sets the abort flag, which makes the remaining
 * workers skip their batches. In the finally block, a worker that sees the abort flag, or that is
 * the last task ending without an abort, counts down the consumer's finish latch.
 */
package kd.fi.gl.reciprocal.producer;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.threads.Producer;

/**
 * @description 往来初始化-期末初始化的工人task
 */
public class ReciprocalInitEndInitTask implements Callable {
    private static final Log LOG = LogFactory.getLog(ReciprocalInitEndInitTask.class);

    private final ReciprocalInitParam param;
    //传递consumer 是为了将傀儡线程池的isAbort状态向下透传
    private final Consumer consumer;
    //传递producer 是为了将傀儡线程池的taskIdentifier等其他过程性信息向下透传
    private final Producer producer;
    //线程池名前缀：方便定位某个执行过程的上下文
    private final String taskIdentifier;
    //当前工人task所属的index
    private final int curTaskIndex;

    /**
     * The consumer and task identifier come from the producer at construction, so the producer
     * passed in must not be null.
     */
    public ReciprocalInitEndInitTask(ReciprocalInitParam param, int index,Producer producer) {
        this.param = param;
        this.curTaskIndex = index;
        this.producer = producer;
        this.consumer = this.producer.getConsumer();
        this.taskIdentifier=producer.getTaskIdentifier();
    }


    @Override
    public Object call() throws Exception {
        String logPrefix = "ReciprocalInitEndInitTask_"+taskIdentifier;

        long taskTick = System.currentTimeMillis();
        try {
            //判断强制取消，将线程池状态置为失败，则终止后继其他任务
            boolean isForceCancel = Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.reciprocalinit.endinit.iscancel", "false"));
            // A forced cancel only sets the abort flag; the abort check just below then makes this
            // call return null.
            if (isForceCancel){

                LOG.error(logPrefix+"consumer,ABORT on force cancel");
                consumer.getIsAbort().getAndSet(true);
            }

            if (consumer.getIsAbort().get()) {
                LOG.info(logPrefix+"consumer,worker aborted.");
                return null;
            }

            try {
                // The key format matches the one the producer clears in its finally block. For
                // example, org 100, book type 1 and user 7 give "100_1_7".
                String cacheKey = String.format("%s_%s_%s", param.getOrg(), param.getBookType(), RequestContext.get().getCurrUserId());
                int voucherEntryCount = ReciprocalUtils.saveReciprocalRecordEndInitOnce(
                        param.getLocalCurrency()
                        , param.getAcctTable()
                        , param.getLstFilters()
                        , param.getVoucherIds()
                        , cacheKey);

                // The counter grows by the number of voucher entries written, not by the number of
                // vouchers in the batch.
                consumer.getTotalHandleItemCnt().getAndAdd(voucherEntryCount);

                LOG.info(logPrefix+String.format("consumer,worker task index: %s, update voucher size: %s, update entry size: %s, cost: %s.",
                        curTaskIndex
                        , param.getVoucherIds().size()
                        , voucherEntryCount
                        , System.currentTimeMillis() - taskTick));

            }catch (Exception e) {
                //遇到异常，将线程池状态置为失败
                consumer.getIsAbort().getAndSet(true);
                // The exception is logged and not rethrown, so call still returns null and the
                // finally block still runs.
                LOG.error(logPrefix+String.format("consumer,worker update voucher size: %s, failed on : %s", param.getVoucherIds().size(), e.getMessage()), e);
            }

        } finally {

            //计算最后一个工人是否是所有的生产处理完毕: the producer has made its last task and every other task has ended
            boolean isFullSuccess = (!consumer.getIsAbort().get() && consumer.isLastTaskEnding());
            //线程池状态为中止，或当前工人为最后一个工人时，由当前工人通知线程池结束
            if (consumer.getIsAbort().get() || isFullSuccess) {

                LOG.info(logPrefix+"consumer, all tasks are processed or is abort, close thread pool, cost:" + (System.currentTimeMillis() - producer.getStartTick()));
                LOG.info(logPrefix+String.format("consumer,SUMMARY: submitted task: %s, consumed task: %s, is Abort:%s",
                        consumer.getSubmittedTaskCnt().get(),
                        consumer.getConsumedTaskCnt().get(),
                        consumer.getIsAbort().get()));

                // Each worker that reaches this point with the abort flag set counts the latch
                // down.
                consumer.getFinishLatch().countDown();
            }
        }

        return null;

    }




}
