// Stand-in for the host platform: the system's date and date-time formats (setting date.format, default yyyy-MM-dd).
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.host.HostConfig;

public class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static String getDatePattern() {
        return HostConfig.get("date.format", "yyyy-MM-dd");
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(getDatePattern());
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(getDatePattern() + " HH:mm:ss");
    }
}
