/*
 * Exercises the tenant form, the tenant save operation and the tenant list against the local web
 * side from CtsySupport. In the form test, typing the fields, fetching accounts, saving and
 * testing the connection show that stored secrets are encoded with Encrypters while the form shows
 * them plain. The save tests check the link and data-source rows made on the master, plus the
 * refusals. The list tests cover the retest on open, deploy on enable, delete, refusals, and
 * distribution, which pushes tenants to deployed targets after a confirm.
 */
package kd.bos.base.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs E1–E4: the tenant form, the tenant save, the tenant list, the distribution of the tenants. */
class CtsyTenantTest extends CtsySupport {

    /**
     * The primary key of the user "clerk" from the shared helper. It is passed to loginAs to act
     * as a non-administrator.
     */
    private long clerk() {
        return (Long) user("clerk").getPkValue();
    }

    @Test
    void tenantFormFetchesAccountsTestsTheConnectionAndKeepsSecretsEncoded() {
        tenant("M", "1000", "0");
        FormView form = SessionManager.getCurrent().showForm("ctsy_tenant");
        DynamicObject typed = newTenant("T2", "2000", "1");
        // Only the fields a user types are copied. Account number and account id are left out, so
        // the accounts button and the account choice must fill them.
        for (String key : new String[]{"number", "name", "serverip", "serverport", "tenantid", "appid", "appsecret", "user", CtsyUtils.getCipherKey()}) {
            form.getModel().setValue(key, typed.get(key));
        }
        // Fetches the accounts from the web side's dc.accounts property, whose ids in order are
        // "1000", "2000" and "3000".
        form.click("bar_accounts");
        List<String> accounts = form.<ComboEdit>getControl("accountnumber").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList("1000", "2000", "3000"), accounts);
        form.getModel().setValue("accountnumber", "2000");
        // Choosing an account number also fills the account id.
        assertEquals("2000", form.getModel().getValue("accountid"));
        form.itemClick("bar_save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("ctsy_tenant", new QFilter[]{new QFilter("number", "=", "T2")});
        assertEquals(Encrypters.encode(SECRET), saved.getString("appsecret"));
        assertEquals(Encrypters.encode("pw"), saved.getString(CtsyUtils.getCipherKey()));
        // After the save, the form still holds the plain secret while the stored row holds the
        // encoded one.
        assertEquals(SECRET, form.getModel().getValue("appsecret"));

        // The connection test writes state "S" to the stored row and leaves the secret encoded
        // only once.
        form.click("testconnection");
        assertEquals("S", reload(saved).getString("state"));
        assertEquals(Encrypters.encode(SECRET), reload(saved).getString("appsecret"));
        assertEquals("success: 连接测试成功。", lastMessage(form));

        // Reopening by primary key covers the load path: the secret is decoded for display and the
        // account combo is filled again.
        FormShowParameter edit = new FormShowParameter();
        edit.setFormId("ctsy_tenant");
        edit.setPkId(saved.getPkValue());
        FormView reopened = SessionManager.getCurrent().show(edit);
        assertEquals(SECRET, reopened.getModel().getValue("appsecret"));
        assertEquals("2000", reopened.getModel().getValue("accountnumber"));
        assertEquals(3, reopened.<ComboEdit>getControl("accountnumber").getComboItems().size());

        // The wrong secret is saved first, so the next test reads it. State becomes "F", and the
        // message carries the web side's reason.
        form.getModel().setValue("appsecret", "wrong");
        form.itemClick("bar_save");
        form.click("testconnection");
        assertEquals("F", reload(saved).getString("state"));
        assertEquals("message: 连接测试失败。 wrong app id or secret", lastMessage(form));
    }

    @Test
    void savingATenantOnTheMasterCreatesItsLinksAndDataSources() {
        tenant("M", "1000", "0");
        DynamicObject tenant = tenant("T2", "2000", "1");
        // The stored account number holds the account's name from dc.accounts, not the id "2000".
        assertEquals("子公司账套", tenant.getString("accountnumber"));
        // The API link's key is the account id itself. Its number joins the parts as "API_" +
        // tenant number + "_" + account id, its server_ip drops the scheme, and its appsecret_new
        // holds the plain secret.
        DynamicObject api = link(2000L);
        assertEquals("API_T2_2000", api.getString("number"));
        assertEquals("127.0.0.1", api.getString("server_ip"));
        assertEquals(SECRET, api.getString("appsecret_new"));
        assertNotNull(source(2000L));
        // The iERP link's key is kept in isclinkid. Each of the two links has its own data source.
        DynamicObject ierp = link(tenant.getLong("isclinkid"));
        assertEquals("ierp", ierp.getString("database_type"));
        assertNotNull(source(ierp.getPkValue()));
    }

    @Test
    void saveRefusesASecondMasterAndNonAdminsAndKeepsNoIerpLinkOffTheMaster() {
        tenant("M", "1000", "0");
        // A second master is refused both as a new tenant and when an existing tenant is switched
        // to type "0".
        assertEquals("保存失败。只能有一个租户为集团租户，请检查修改租户属性。", saveTenant(newTenant("M2", "3000", "0")).getMessage());
        DynamicObject switched = tenant("T2", "2000", "1");
        switched.set("tenanttype", "0");
        assertEquals("保存失败。只能有一个租户为集团租户，请检查修改租户属性。", saveTenant(switched).getMessage());
        // Under account 2000 the save acts as a non-master instance: it makes no iERP link, so
        // isclinkid is 0, but it still makes the API link.
        onAccount("2000");
        DynamicObject elsewhere = tenant("T3", "3000", "1");
        assertEquals(0L, elsewhere.getLong("isclinkid"));
        assertNotNull(link(3000L));
        // A non-administrator's save is refused with the admin-only message.
        loginAs(clerk());
        assertEquals("只有管理员才可以操作租户。", saveTenant(newTenant("T4", "3000", "1")).getMessage());
    }

    @Test
    void tenantListRetestsOnOpenDeploysOnEnableAndDeletesLinks() {
        tenant("M", "1000", "0");
        DynamicObject tenant = tenant("T2", "2000", "1");
        long ierp = tenant.getLong("isclinkid");
        // Storing the account id in accountnumber forces the list to turn it into the account name
        // on display. Row 1 is expected to be T2, listed after M.
        update(reload(tenant), "accountnumber", "2000");
        ListView list = SessionManager.getCurrent().showList("ctsy_tenant");
        // Opening the list alone has retested the connection and written the state.
        assertEquals("S", reload(tenant).getString("state"));
        assertEquals("子公司账套", list.getListRows().get(1).getString("accountnumber"));

        // The tenant is disabled first so the enable has work to do. Enabling a tenant whose state
        // is "S" deploys it and writes web.server.url to the iERP link's deploy_url.
        update(reload(tenant), "enable", "0");
        list.select(tenant.getPkValue());
        list.itemClick("tblenable");
        assertEquals("1", reload(tenant).getString("enable"));
        assertEquals("已部署", reload(tenant).getString("deploy_state"));
        assertEquals(System.getProperty("web.server.url"), link(ierp).getString("deploy_url"));

        // T2 is still selected, so the delete removes the tenant together with both its links and
        // their data sources.
        list.itemClick("tbldel");
        assertNull(reload(tenant));
        assertNull(link(ierp));
        assertNull(source(ierp));
        assertNull(link(2000L));
        assertNull(source(2000L));
    }

    @Test
    void tenantListRefusals() {
        DynamicObject master = tenant("M", "1000", "0");
        DynamicObject tenant = tenant("T2", "2000", "1");
        ListView list = SessionManager.getCurrent().showList("ctsy_tenant");
        // The master is refused for a connection test.
        list.select(master.getPkValue());
        list.itemClick("testconnection");
        assertEquals("tip: 集团租户不需要连接测试或部署。", lastMessage(list));

        // The wrong secret goes on the iERP link, not on the tenant, so the failure shows the
        // list's test reads the secret from the link.
        update(link(tenant.getLong("isclinkid")), "appsecret_new", "wrong");
        list.select(tenant.getPkValue());
        list.itemClick("testconnection");
        assertEquals("F", reload(tenant).getString("state"));
        // Enabling with state "F" is refused, and deploy_state stays empty.
        list.itemClick("tblenable");
        assertEquals("tip: 连接状态正常才能启用。", lastMessage(list));
        assertEquals("", reload(tenant).getString("deploy_state"));

        // Once the user is switched to the clerk, even a refresh on the open list is refused.
        loginAs(clerk());
        list.itemClick("tblrefresh");
        assertEquals("tip: 只有管理员才可以操作租户。", lastMessage(list));
    }

    /**
     * Selects the tenants, asks to distribute, confirms the notice, and returns the target list
     * that the confirm opens.
     */
    private ListView distribute(DynamicObject... tenants) {
        ListView list = SessionManager.getCurrent().showList("ctsy_tenant");
        list.select(Arrays.stream(tenants).map(DynamicObject::getPkValue).toArray());
        list.itemClick("distributeconfig");
        assertTrue(lastMessage(list).startsWith("confirm: 仅支持分发"));
        list.confirm(MessageBoxResult.Yes);
        return SessionManager.getCurrent().lastView("ctsy_tenant_distribute");
    }

    @Test
    void distributingPushesTheTenantsToEachDeployedTenant() {
        tenant("M", "1000", "0");
        // Both tenants are marked as tested and deployed directly, because the target list offers
        // deployed tenants.
        DynamicObject a = update(tenant("TA", "2000", "1"), "state", "S", "deploy_state", "已部署");
        DynamicObject b = update(tenant("TB", "3000", "1"), "state", "S", "deploy_state", "已部署");
        ListView targets = distribute(a, b);
        assertEquals(2, targets.getListRows().size());
        targets.click("distribute");
        assertEquals("success: 分发成功。", lastMessage(targets));
        // each target ran the tenant save on the pushed rows as an instance other than the master: no iERP link
        assertEquals(0L, reload(a).getLong("isclinkid"));
        assertEquals(0L, reload(b).getLong("isclinkid"));
        // A pushed tenant's secret stays encoded once on the target.
        assertEquals(Encrypters.encode(SECRET), reload(a).getString("appsecret"));
    }

    @Test
    void distributionNamesTheTargetThatRefusedThePush() {
        tenant("M", "1000", "0");
        DynamicObject a = update(tenant("TA", "2000", "1"), "state", "S", "deploy_state", "已部署");
        DynamicObject b = update(tenant("TB", "3000", "1"), "state", "S", "deploy_state", "已部署");
        ListView targets = distribute(a, b);
        // TB's stored secret changes after the target list has opened, so the push to TB fails.
        // The message names TB's tenant id "t3000" and a count of 2, one for each tenant pushed.
        update(reload(b), "appsecret", Encrypters.encode("wrong"));
        targets.click("distribute");
        assertEquals("error: 分发给租户“t3000”，失败2条。", lastMessage(targets));
    }
}
