// Stand-in for the host platform: the sharding layer (XDB) is on when the setting xdb.enabled is true (off by default).
package kd.bos.xdb;

import kd.bos.host.HostConfig;

public class XDBConfig {

    private XDBConfig() {
    }

    public static boolean isXDBEnabled() {
        return Boolean.parseBoolean(HostConfig.get("xdb.enabled", "false"));
    }
}
