// Stand-in for the host platform: who is calling (account, tenant, user, language); set by whoever plays the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId = "";
    private String tenantId = "";
    private String userId = "0";
    private Lang lang = Lang.zh_CN;
    private String globalSessionId = java.util.UUID.randomUUID().toString();

    /** This thread's context, else the one the host set last. */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? global : context;
    }

    /** Makes the context current for this thread and the default for others. */
    public static void set(RequestContext context) {
        global = context;
        CURRENT.set(context);
    }

    /** Makes the context current for this thread only (pool threads). */
    public static void setCurrent(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.userId = userId;
        c.lang = lang;
        c.globalSessionId = globalSessionId;
        return c;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /** The login session; a new context is a new session. */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The address of this instance's web side as the client reaches it. */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:8080/ierp/";
    }
}
