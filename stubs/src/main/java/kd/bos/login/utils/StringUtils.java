// Stand-in for the host platform: text helpers of the login side.
package kd.bos.login.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
