package kd.fi.gl.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs work under a lock per (org, book type, lock kind); a run that finds the lock taken is skipped,
 * since the holder is already doing the same work.
 */
public class Lock {
    private static final Log logger = LogFactory.getLog("kd.fi.gl.lock.Lock");
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private Lock() {
    }

    /** Returns whether the action ran. */
    public static boolean tryLock(long orgId, long bookTypeId, LockKey key, Runnable action) {
        String name = key + "-" + orgId + "-" + bookTypeId;
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        if (!lock.tryLock()) {
            logger.info("lock " + name + " is held, skipped");
            return false;
        }
        try {
            action.run();
            return true;
        } finally {
            lock.unlock();
        }
    }
}
