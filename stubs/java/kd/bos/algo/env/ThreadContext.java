// Stand-in for the platform's per-thread context: closing it closes what was registered on the thread.
package kd.bos.algo.env;

import java.util.ArrayList;
import java.util.List;

public class ThreadContext implements AutoCloseable {
    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(ThreadContext::new);
    private final List<AutoCloseable> closeables = new ArrayList<>();

    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    public void addCloseable(AutoCloseable closeable) {
        closeables.add(closeable);
    }

    @Override
    public void close() {
        CURRENT.remove();
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
