// Stand-in for the base-data debug switch: on when the system property fi.debugtrace is true.
package kd.fi.bd.util;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("fi.debugtrace");
    }
}
