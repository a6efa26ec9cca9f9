/*
 * Treats an address as public cloud when its host matches, ignoring case, one of the
 * comma-separated hosts in a system property. Any other address counts as an on-premises
 * deployment.
 */
package kd.bos.yzj.config;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 云之家配置帮助类
 */
public class YzjConfigServiceHelper {

    /** 公有云主机名，逗号分隔（系统属性） */
    private static final String PUBLIC_CLOUD_HOSTS = "yzj.publiccloud.hosts";

    /**
     * 云之家地址是否为公有云地址，否则为本地部署
     *
     * @param url 云之家地址
     * @return 是否公有云
     */
    public static boolean isPublicCloud(String url) {
        String host;
        try {
            // The url is trimmed before parsing, and an address that cannot be parsed as a URI
            // yields false.
            host = new URI(url.trim()).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        // A URI without an authority part, such as a relative path, has a null host and counts as
        // on-premises.
        if (host == null) {
            return false;
        }
        // Each listed host is trimmed, so spaces around the commas do not prevent a match.
        for (String publicHost : System.getProperty(PUBLIC_CLOUD_HOSTS, "").split(",")) {
            if (host.equalsIgnoreCase(publicHost.trim())) {
                return true;
            }
        }
        return false;
    }
}
