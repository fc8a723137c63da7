package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the platform's data-check result store: each saved result is recorded for the launcher and tests.
public class FIDataCheckUtil {

    private static final List<String[]> RESULTS = new ArrayList<>();
    private static volatile boolean stop;

    public static boolean isStop() {
        return stop;
    }

    public static synchronized void saveResult(String checkKey, String appId, boolean success, String message,
            String taskId) {
        RESULTS.add(new String[] { checkKey, appId, String.valueOf(success), message, taskId });
    }

    /** The results saved so far: key, app, success, message, task. */
    public static synchronized List<String[]> getResults() {
        return new ArrayList<>(RESULTS);
    }

    public static synchronized void clear() {
        RESULTS.clear();
    }
}
