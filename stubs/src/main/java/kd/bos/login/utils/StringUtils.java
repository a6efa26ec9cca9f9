// Stand-in for the host platform: text helpers of the login side (those of kd.bos.util.StringUtils).
package kd.bos.login.utils;

public class StringUtils extends kd.bos.util.StringUtils {

    private StringUtils() {
    }
}
