/*
 * Base class for the tenant tests. Once per class it sets the app id, the secret and the account
 * list as system properties, then starts a local web server; tenants point at its port, so saves
 * and connection tests call back into this process. Before each test it empties the tenant,
 * relation, distribution and integration tables and makes sure an administrator user exists. Its
 * helpers build, save and reload tenants, look up links and data sources, and swap the request
 * context's account so a test can act as another instance.
 */
package kd.bos.base.ctsy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.base.HostTestSupport;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.WebServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Plays the host for Part E: this instance's web side with its app and accounts, tenants whose server it is. */
abstract class CtsySupport extends HostTestSupport {

    /**
     * The secret the web side expects. Tenants from newTenant carry it, so connection tests pass
     * unless a test overwrites it.
     */
    static final String SECRET = "s3cret";
    /**
     * This is set only in startWebSide and read by newTenant, so a tenant cannot be built before
     * the server has started.
     */
    static String port;

    @BeforeAll
    static void startWebSide() {
        System.setProperty("web.app.id", "ctsyapp");
        System.setProperty("web.app.secret", SECRET);
        System.setProperty("dc.accounts", "1000=集团账套,2000=子公司账套,3000=分公司账套");
        String url = WebServer.start();
        // Keeps everything after the last colon of the URL, so a URL ending in ":8080" gives
        // "8080".
        port = url.substring(url.lastIndexOf(':') + 1);
    }

    @BeforeEach
    void emptyTenants() {
        clear("ctsy_tenant", "ctsy_tenantorgrelation", "ctsy_distribut_scheme", "ctsy_dist_trigger", "isc_database_link",
                "isc_data_source", "isc_data_copy_trigger", "isc_data_copy_execution");
        // The administrator is created only when missing, so repeated setups do not add
        // duplicates. Every tenant built here names this user in its user field.
        if (BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{new QFilter("username", "=", "administrator")}) == null) {
            save("bos_user", "number", "administrator", "username", "administrator", "isadmin", true);
        }
    }

    /** A new tenant on this instance's web side, with the app's secret, as the tenant form hands it to the save. */
    static DynamicObject newTenant(String number, String accountId, String type) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        // The keys and values alternate in one array. The password field's key comes from
        // CtsyUtils.getCipherKey() instead of a fixed name. The tenant id is "t" plus the account
        // id, so "2000" gives "t2000".
        Object[] pairs = {"number", number, "name", "租户" + number, "tenanttype", type, "accountid", accountId,
                "accountnumber", accountId, "tenantid", "t" + accountId, "serverip", "http://127.0.0.1", "serverport", port,
                "appid", "ctsyapp", "appsecret", SECRET, "user", "administrator", CtsyUtils.getCipherKey(), "pw"};
        // The index moves in steps of two: i is the key and i + 1 its value. An odd-length array
        // would run past its end.
        for (int i = 0; i < pairs.length; i += 2) {
            tenant.set((String) pairs[i], pairs[i + 1]);
        }
        return tenant;
    }

    static OperationResult saveTenant(DynamicObject tenant) {
        // Runs the real save operation, so its checks and side effects take place. The result is
        // returned unchecked so callers can assert on refusal messages.
        return OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{tenant}, null);
    }

    /** A tenant saved through its save operation, reloaded. */
    static DynamicObject tenant(String number, String accountId, String type) {
        DynamicObject tenant = newTenant(number, accountId, type);
        saveTenant(tenant);
        // The tenant is reloaded by its key, so the caller sees what the save stored rather than
        // the object it built.
        return BusinessDataServiceHelper.loadSingle(tenant.getPkValue(), "ctsy_tenant");
    }

    static DynamicObject link(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
    }

    static DynamicObject source(Object linkId) {
        // A data source is found through its dblink field, which holds the key of its link.
        return BusinessDataServiceHelper.loadSingle("isc_data_source", new QFilter[]{new QFilter("dblink", "=", linkId)});
    }

    static DynamicObject reload(DynamicObject row) {
        // The entity name is taken from the row's own type, so this works for a row of any entity.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }

    /** Plays another instance: the same user on another account. */
    void onAccount(String accountId) {
        // The context is copied so only the account changes. Every later call in the test runs
        // under this account, because nothing here switches it back.
        RequestContext context = RequestContext.get().copy();
        context.setAccountId(accountId);
        RequestContext.set(context);
    }
}
