// Stand-in for the host platform: whether a user is one of the platform's own users, answered from bos_user: the
// user's number is one of the setting perm.platformusers (comma separated).
package kd.bos.permission.cache.util;

import java.util.Arrays;

import kd.bos.host.HostConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static boolean isCosmicUser(long userId) {
        String numbers = HostConfig.get("perm.platformusers", "");
        return !numbers.isEmpty() && QueryServiceHelper.exists("bos_user",
                new QFilter[]{new QFilter("id", "=", userId).and("number", "in", Arrays.asList(numbers.split(",")))});
    }
}
