package kd.bos.ext.fi.util;

// Stand-in for the platform's string helper.
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
