// Stand-in for the host platform: the version that the tenant was first set up with, from the setting
// tenant.initialversion (0: set up before versions were recorded).
package kd.bos.servicehelper.portal;

import kd.bos.host.HostConfig;

public class InitailVersionServiceHelper {

    private InitailVersionServiceHelper() {
    }

    /** Whether the tenant was set up with this major version or a later one. */
    public static boolean isInitailVersion(int version) {
        return Integer.parseInt(HostConfig.get("tenant.initialversion", "0")) >= version;
    }
}
