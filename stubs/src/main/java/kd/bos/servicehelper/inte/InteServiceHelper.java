// Stand-in for the host platform: a user's regional formats; every user has the system's date format.
package kd.bos.servicehelper.inte;

import kd.bos.service.KDDateFormatUtils;

public class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static String getDateFormat(long userId) {
        return KDDateFormatUtils.getDatePattern();
    }
}
