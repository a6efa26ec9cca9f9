// Stand-in for the host platform: this server instance; its cluster's name is the setting cluster.name.
package kd.bos.instance;

import kd.bos.host.HostConfig;

public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return HostConfig.get("cluster.name", "default");
    }
}
