/*
 * Tests gray-release strategies and gray users against McServer and its McGrayRelease store, both
 * running in this process. The offer helper registers each product's apps and versions for this
 * cluster. The strategy form offers only products that have no saved strategy and fills in version
 * and apps. Saving sends the strategy, with its users and the members of its groups, to the store
 * under the account. The lists are for administrators only, the web API deletes strategies by
 * version, and the gray user list adds users through a picker. Each test clears the store and
 * tables first.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.HostTestSupport;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.McGrayRelease;
import kd.bos.host.McServer;
import kd.bos.host.Plugins;
import kd.bos.instance.Instance;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs C1–C5: gray strategies, their save and list, the web API, the gray users. */
class GatedLaunchTest extends HostTestSupport {

    /**
     * The account under which the store keeps strategies and gray users. The tests read their
     * results back by it.
     */
    private static final String ACCOUNT = "1000";

    @BeforeAll
    static void startCentre() {
        // The centre is started once per class. Its data is cleared before every test in
        // emptyCentreAndTables.
        McServer.start();
    }

    @BeforeEach
    void emptyCentreAndTables() {
        McGrayRelease.clear();
        clear("gated_launch_user_app", "gated_launch_user", "gray_user_group");
    }

    /**
     * Gets or creates the user with this number and name, sets its enable flag and returns its
     * key. Users set to "0" should not appear in the gray user picker.
     */
    private static long userEnabledAs(String number, String enable) {
        return (Long) update(user(number, "name", number), "enable", enable).getPkValue();
    }

    /**
     * The arguments alternate between app id and version. For example ("fi", "fi_gl", "6.0",
     * "fi_ap", "6.0") registers product fi with two apps at 6.0. LinkedHashMap keeps the order of
     * the arguments.
     */
    private static void offer(String prodNum, String... appsAndVersions) {
        Map<String, String> apps = new LinkedHashMap<>();
        for (int i = 0; i < appsAndVersions.length; i += 2) {
            apps.put(appsAndVersions[i], appsAndVersions[i + 1]);
        }
        McGrayRelease.putAppGroup(Instance.getClusterName(), prodNum, apps);
    }

    private static List<String> comboValues(FormView form) {
        return form.<ComboEdit>getControl("prodnum").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * The displayprod of each saved strategy, sorted so the asserts do not depend on load order.
     */
    private static List<String> savedProducts() {
        return Arrays.stream(BusinessDataServiceHelper.load("gated_launch_user_app", "displayprod", null))
                .map(o -> o.getString("displayprod")).sorted().collect(Collectors.toList());
    }

    @Test
    void newStrategyOffersProductsWithoutOneAndASavedOneShowsItsProductDisabled() {
        // fi already has a strategy, so the new form offers only hr. It preselects hr with version
        // 6.1 and both apps, whose order is not fixed, so they are compared as a set.
        offer("fi", "fi_gl", "6.0", "fi_ap", "6.0");
        offer("hr", "hr_staff", "6.1", "hr_pay", "6.1");
        DynamicObject existing = save("gated_launch_user_app", "displayprod", "fi", "version", "6.0", "appids", "fi_gl,fi_ap");

        FormView form = SessionManager.getCurrent().showForm("gated_launch_user_app");
        assertEquals(Collections.singletonList("hr"), comboValues(form));
        assertEquals("hr", form.getModel().getValue("prodnum"));
        assertEquals("6.1", form.getModel().getValue("version"));
        assertEquals(new HashSet<>(Arrays.asList("hr_staff", "hr_pay")),
                new HashSet<>(Arrays.asList(form.getModel().getValue("appids").toString().split(","))));
        // Clearing the product clears both version and apps.
        form.getModel().setValue("prodnum", null);
        assertEquals("", form.getModel().getValue("version"));
        assertEquals("", form.getModel().getValue("appids"));

        // The saved strategy opens with only its own product offered and the combo disabled.
        // Loading it does not mark the data as changed.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gated_launch_user_app");
        parameter.setPkId(existing.getPkValue());
        FormView saved = SessionManager.getCurrent().show(parameter);
        assertEquals("fi", saved.getModel().getValue("prodnum"));
        assertEquals(Collections.singletonList("fi"), comboValues(saved));
        assertFalse(saved.isEnabled("prodnum"));
        assertFalse(saved.getModel().getDataChanged());
    }

    @Test
    void savingSendsTheStrategyWithItsUsersAndTheGroupsMembers() {
        offer("hr", "hr_staff", "6.1");
        long u1 = userEnabledAs("gl_u1", "1");
        long u2 = userEnabledAs("gl_u2", "1");
        long u3 = userEnabledAs("gl_u3", "1");
        long u4 = userEnabledAs("gl_u4", "1");
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("gray_user_group");
        group.set("number", "g1");
        // Each entry of the group's user collection holds one user key in fbasedataid.
        group.getDynamicObjectCollection("user").addNew().set("fbasedataid", u3);
        group.getDynamicObjectCollection("user").addNew().set("fbasedataid", u4);
        SaveServiceHelper.save(new DynamicObject[]{group});

        FormView form = SessionManager.getCurrent().showForm("gated_launch_user_app");
        // u1 and u2 are chosen directly, while u3 and u4 come only through the group. The strategy
        // the store keeps under version "6.1" lists all four, as strings.
        form.getModel().setValue("user", Arrays.asList(u1, u2));
        form.getModel().setValue("usergroup", Collections.singletonList(group.getPkValue()));
        form.itemClick("bar_save");

        assertEquals(Collections.singletonList("success: 操作成功"), form.getMessages());
        assertEquals(Collections.singletonList("hr"), savedProducts());
        JSONObject strategy = McGrayRelease.getStrategies(ACCOUNT).get("6.1");
        assertEquals("hr", strategy.getString("prodNum"));
        assertEquals("hr_staff", strategy.getString("appIds"));
        Set<String> expected = new HashSet<>(Arrays.asList(String.valueOf(u1), String.valueOf(u2), String.valueOf(u3), String.valueOf(u4)));
        assertEquals(expected, new HashSet<>(strategy.getJSONArray("users").toJavaList(String.class)));
    }

    @Test
    void savingWithoutVersionOrUsersIsRefused() {
        FormView form = SessionManager.getCurrent().showForm("gated_launch_user_app");
        // With no product offered, version and app ids stay empty. The save therefore yields both
        // errors and nothing is stored or sent.
        assertTrue(comboValues(form).isEmpty(), "the centre offers no product");
        form.itemClick("bar_save");

        assertTrue(form.getMessages().contains("error: “版本”不能为空。"), form.getMessages().toString());
        assertTrue(form.getMessages().contains("error: “人员”、“用户分组”不能同时为空。"), form.getMessages().toString());
        assertTrue(savedProducts().isEmpty());
        assertTrue(McGrayRelease.getStrategies(ACCOUNT).isEmpty());
    }

    @Test
    void onlyAdministratorsOpenTheLists() {
        // For a non-administrator, each list closes as soon as it opens and shows a tip.
        loginAs(userEnabledAs("gl_clerk", "1"));
        for (String entity : new String[]{"gated_launch_user_app", "gated_launch_user"}) {
            ListView list = SessionManager.getCurrent().showList(entity);
            assertTrue(list.isClosed(), entity);
            assertEquals(Collections.singletonList("tip: 当前用户不是管理员，不能使用管理员功能。"), list.getMessages());
        }
    }

    @Test
    void webApiDeletesTheStrategiesOfTheAppGroup() {
        // The API's appGroup is matched against the version, so "v1" removes the fi and hr
        // strategies and leaves scm. A call without the parameter fails with a message and deletes
        // nothing.
        save("gated_launch_user_app", "displayprod", "fi", "version", "v1");
        save("gated_launch_user_app", "displayprod", "hr", "version", "v1");
        save("gated_launch_user_app", "displayprod", "scm", "version", "v2");
        IBillWebApiPlugin api = Plugins.create("kd.bos.base.api.GatedLaunchAppApi");

        Map<String, Object> params = new HashMap<>();
        params.put("appGroup", "v1");
        assertTrue(api.doCustomService(params).getSuccess());
        assertEquals(Collections.singletonList("scm"), savedProducts());

        ApiResult failed = api.doCustomService(new HashMap<>());
        assertFalse(failed.getSuccess());
        assertEquals("clean gray user failed, input param appGroup is empty.", failed.getMessage());
        assertEquals(Collections.singletonList("scm"), savedProducts());
    }

    /** The user picker that the gray user list's add button opens. */
    private static ListView grayUserPicker() {
        ListView list = SessionManager.getCurrent().showList("gated_launch_user");
        list.itemClick("btn_add");
        // The picker is the child view with form id bos_user under the list's page.
        return (ListView) SessionManager.getCurrent().getChildView(list.getPageId(), "bos_user");
    }

    /**
     * Returns the parent list, because the messages after the pick appear there.
     */
    private static ListView pickGrayUsers(Object... pks) {
        ListView picker = grayUserPicker();
        ListView list = (ListView) picker.getParentView();
        pick(picker, pks);
        return list;
    }

    private static Set<Long> grayUsers() {
        // The user key of each gray user row, as a set, so order and duplicates are ignored.
        return Arrays.stream(BusinessDataServiceHelper.load("gated_launch_user", "user", null))
                .map(o -> o.getLong("user")).collect(Collectors.toSet());
    }

    @Test
    void addingGrayUsersSavesTheNewOnesAndSendsTheWholeList() {
        long listed = userEnabledAs("gl_u1", "1");
        long fresh = userEnabledAs("gl_u2", "1");
        long disabled = userEnabledAs("gl_off", "0");
        // listed is already a gray user. Picking listed and fresh saves only fresh, the confirm
        // counts 1 saved and 1 already there, the store gets both, and the list is refreshed once.
        save("gated_launch_user", "user", listed);

        ListView picker = grayUserPicker();
        ListView list = (ListView) picker.getParentView();
        List<Object> offered = picker.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(listed) && offered.contains(fresh), offered.toString());
        // A disabled user is not offered in the picker.
        assertFalse(offered.contains(disabled));
        pick(picker, listed, fresh);

        assertEquals(Collections.singletonList("confirm: 保存成功1个用户，1个用户已存在"), list.getMessages());
        assertEquals(new HashSet<>(Arrays.asList(listed, fresh)), grayUsers());
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(listed), String.valueOf(fresh))),
                new HashSet<>(McGrayRelease.getGrayUsers(ACCOUNT)));
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void grayUsersAreSavedOnlyWithTheCentreAndOnlyOnce() {
        long listed = userEnabledAs("gl_u1", "1");
        long fresh = userEnabledAs("gl_u2", "1");
        save("gated_launch_user", "user", listed);

        // Picking only a user already listed is refused with an error.
        assertEquals(Collections.singletonList("error: 保存失败，用户已存在"), pickGrayUsers(listed).getMessages());

        // The centre URL is pointed at port 1, so fresh must fail with one error and is not stored
        // locally either. The finally block restores the URL for later tests.
        String centre = System.getProperty("mc.server.url");
        System.setProperty("mc.server.url", "http://127.0.0.1:1");
        try {
            ListView list = pickGrayUsers(fresh);
            assertEquals(1, list.getMessages().size());
            assertTrue(list.getMessages().get(0).startsWith("error: "), list.getMessages().toString());
        } finally {
            System.setProperty("mc.server.url", centre);
        }
        // Only the user listed at the start remains, both locally and in the store.
        assertEquals(Collections.singleton(listed), grayUsers());
        assertEquals(Collections.singletonList(String.valueOf(listed)), McGrayRelease.getGrayUsers(ACCOUNT));
    }
}
