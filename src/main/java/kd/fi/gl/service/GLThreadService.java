package kd.fi.gl.service;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The general ledger's thread pools: background balance calculation and parallel work.
 */
public class GLThreadService {

    /**
     * A single thread, so balance runs of every table queue one after another. The threads are
     * daemons, so queued runs do not keep the JVM alive.
     */
    private static final ExecutorService BALANCE_POOL = Executors.newSingleThreadExecutor(daemon("gl-balance"));
    /**
     * At most four tasks run at once, and further tasks wait in the queue.
     */
    private static final ExecutorService TASK_POOL = Executors.newFixedThreadPool(4, daemon("gl-task"));

    private GLThreadService() {
    }

    /** Runs a balance calculation in the background; the runs of all tables queue one after another. */
    public static void ayncCallBalance(String tableName, Runnable task) {
        BALANCE_POOL.execute(task);
    }

    public static <T> Future<T> submitAndGetResult(String taskName, Callable<T> task) {
        return TASK_POOL.submit(task);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            // All threads of a pool get the same name.
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
