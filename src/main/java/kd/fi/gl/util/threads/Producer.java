package kd.fi.gl.util.threads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The producer half of a puppet thread pool: run() puts tasks on the shared queue and counts them, then
 * sets isAllTaskProduced; its Consumer runs the tasks on worker threads. start(...) runs both to the end.
 */
public abstract class Producer implements Runnable {

    /**
     * Shared with the consumer. If the queue is bounded, run() waits for room while the workers
     * drain it.
     */
    protected final BlockingQueue<Callable> taskQueue;
    protected final String taskIdentifier;
    protected long startTick;
    /**
     * Must be set only after the last task is queued and counted. The consumer stops once it is
     * set and the queue is empty, and isLastTaskEnding compares against the count.
     */
    protected final AtomicBoolean isAllTaskProduced = new AtomicBoolean(false);
    protected final AtomicInteger produceTaskCnt = new AtomicInteger(0);
    protected final Consumer consumer;
    /**
     * Synchronized because workers add to it concurrently.
     */
    private final List<String> errorList = Collections.synchronizedList(new ArrayList<>());

    protected Producer(BlockingQueue<Callable> taskQueue, String taskIdentifier, AtomicBoolean isAbort) {
        this.taskQueue = taskQueue;
        this.taskIdentifier = taskIdentifier;
        // The consumer shares the abort flag the caller passed in.
        this.consumer = new Consumer(this, isAbort);
    }

    /**
     * Runs this producer on its own thread and its tasks on workerCnt threads until every produced task has
     * run or the run is aborted; returns the error list.
     */
    public List<String> start(int workerCnt) throws InterruptedException {
        Thread thread = new Thread(this, taskIdentifier + "-producer");
        thread.start();
        // Consumption runs on the calling thread and returns once the pool has drained.
        consumer.consume(workerCnt, thread);
        thread.join();
        // The live list, not a copy.
        return errorList;
    }

    public BlockingQueue<Callable> getTaskQueue() {
        return taskQueue;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public String getTaskIdentifier() {
        return taskIdentifier;
    }

    public long getStartTick() {
        return startTick;
    }

    public AtomicInteger getProduceTaskCnt() {
        return produceTaskCnt;
    }

    public List<String> getErrorList() {
        return errorList;
    }
}
