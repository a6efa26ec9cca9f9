// Stand-in for the host platform: the addresses of this instance (its web side, as the request context gives it).
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }
}
