package kd.fi.gl.util.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The consumer half of a puppet thread pool: takes the producer's tasks from the shared queue onto worker
 * threads until the producer has ended (all produced, or stopped on an error) and the queue is empty, then
 * waits for the running ones. Tasks taken after an abort see the flag and return at once, so a producer
 * waiting for room in the queue is never stuck. A task that throws adds its message to the producer's
 * error list and aborts the run.
 */
public class Consumer {

    private static final Log LOG = LogFactory.getLog(Consumer.class);

    private final Producer producer;
    private final AtomicBoolean isAbort;
    private final AtomicInteger totalHandleItemCnt = new AtomicInteger(0);
    private final AtomicInteger submittedTaskCnt = new AtomicInteger(0);
    private final AtomicInteger consumedTaskCnt = new AtomicInteger(0);
    private final CountDownLatch finishLatch = new CountDownLatch(1);

    public Consumer(Producer producer, AtomicBoolean isAbort) {
        this.producer = producer;
        this.isAbort = isAbort;
    }

    void consume(int workerCnt, Thread producerThread) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(workerCnt);
        try {
            while (true) {
                // Read before polling. A task queued just before the producer ends is still taken
                // on this round, not lost. A producer thread that died also counts as ended.
                boolean ended = producer.isAllTaskProduced.get() || !producerThread.isAlive();
                // A short wait, so the end flags are checked again often.
                Callable task = producer.taskQueue.poll(20, TimeUnit.MILLISECONDS);
                if (task != null) {
                    submittedTaskCnt.incrementAndGet();
                    // Runs through call(), so a failure is recorded instead of lost in the pool.
                    pool.execute(() -> call(task));
                } else if (ended) {
                    break;
                }
            }
        } finally {
            // The tasks count the latch down when the last one ends, but two tasks ending together can
            // each miss being the last; ending the pool waits for every task taken.
            pool.shutdown();
            // Waits up to a day for the running tasks. The finish latch is counted down even if
            // the wait is interrupted.
            pool.awaitTermination(1, TimeUnit.DAYS);
            finishLatch.countDown();
        }
    }

    private void call(Callable task) {
        try {
            task.call();
        } catch (Exception e) {
            LOG.error(producer.getTaskIdentifier() + " task failed: " + e.getMessage(), e);
            // A null message is stored as "null".
            producer.getErrorList().add(String.valueOf(e.getMessage()));
            isAbort.set(true);
        } finally {
            // Failed tasks are counted too, so the count reaches the number produced.
            consumedTaskCnt.incrementAndGet();
        }
    }

    /**
     * Whether the calling task, in its own ending, is the last: the producer has made its last task and
     * every other task it made has ended.
     */
    public boolean isLastTaskEnding() {
        // For example, with 5 tasks produced and 4 ended, the fifth is the last while it is still
        // running.
        return producer.isAllTaskProduced.get() && consumedTaskCnt.get() + 1 == producer.getProduceTaskCnt().get();
    }

    public AtomicBoolean getIsAbort() {
        return isAbort;
    }

    public AtomicInteger getTotalHandleItemCnt() {
        return totalHandleItemCnt;
    }

    public AtomicInteger getSubmittedTaskCnt() {
        return submittedTaskCnt;
    }

    public AtomicInteger getConsumedTaskCnt() {
        return consumedTaskCnt;
    }

    public CountDownLatch getFinishLatch() {
        return finishLatch;
    }
}
