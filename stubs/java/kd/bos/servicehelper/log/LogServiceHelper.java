// Stand-in for the platform's operation-log service: each entry added is recorded for the launcher and tests.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** The entries added so far. */
    public static synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }

    public static synchronized void clear() {
        LOGS.clear();
    }
}
