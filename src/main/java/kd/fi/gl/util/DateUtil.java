/*
 * Clears the time of day from a date through a Calendar in the default time zone, so any two
 * instants of one local day give the same midnight value.
 */
package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /** The same day at 00:00:00.000; null stays null. */
    public static Date makeDateOnDayStrart(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
