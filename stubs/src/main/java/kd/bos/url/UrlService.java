// Stand-in for the host platform: the addresses of this instance: its web side (setting web.server.url, which the
// web side stand-in sets when it starts), else the request context's.
package kd.bos.url;

import kd.bos.context.RequestContext;
import kd.bos.host.HostConfig;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return HostConfig.get("web.server.url", RequestContext.get().getClientFullContextPath());
    }
}
