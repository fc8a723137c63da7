/*
 * Null-tolerant string checks and a join; isNotBlank accepts any object through its toString.
 */
package kd.bos.dataentity.utils;

// Stand-in for the platform's string helper.
public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return o != null && !o.toString().isBlank();
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : separator).append(values[i]);
        }
        return sb.toString();
    }
}
