// Stand-in for the host platform: permission answers, from the users' rows (bos_user.isadmin).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId).and("isadmin", "=", Boolean.TRUE)});
    }

    /** The users that the user administers: all for an administrator, none for others. */
    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(long userId) {
        return new kd.bos.permission.api.UserScopeResult(isAdminUser(userId), new java.util.ArrayList<>());
    }

    /** Whether the user administers the given kind ("10": system administrators), answered as isAdminUser. */
    public static boolean isAdminUser(long userId, String adminType) {
        return isAdminUser(userId);
    }
}
