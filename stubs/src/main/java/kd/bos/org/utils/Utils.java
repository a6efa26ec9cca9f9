// Stand-in for the host platform: date helpers of the organisation module.
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;

public class Utils {

    private Utils() {
    }

    /** The latest date a validity runs to: 2999-12-31 23:59:59. */
    public static Date getEndDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31, 23, 59, 59);
        return cal.getTime();
    }

    /** Now moved by the given number of days (negative: back). */
    public static Date getDate(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }
}
