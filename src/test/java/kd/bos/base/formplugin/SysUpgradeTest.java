/*
 * Exercises the upgrade notice that the home page opens as a child view, the notice form's know
 * and opendetail buttons, the illustration form and the language-dependent images. Every test
 * starts with the opt-out entity cleared. Tests call loginAs to begin a fresh session, and they
 * set system properties only inside try/finally so that later tests never see them.
 * noticeOnHomePage opens the main page and looks the notice up as its child. A null result
 * therefore means that this opening of the home page did not show the notice.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.context.RequestContext;
import kd.bos.entity.AnchorItems;
import kd.bos.lang.Lang;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs C6–C8: the upgrade notice on the home page, the notice form, the illustration. */
class SysUpgradeTest extends HostTestSupport {

    @BeforeEach
    void noOptOuts() {
        // Runs before every test, so an opt-out row saved by one test (as the notips test does)
        // cannot hide the notice in the next.
        clear("sys_upgrade_notnoticeuser");
    }

    private static FormView noticeOnHomePage() {
        // Each call opens a new main page, and the notice is looked up under that page's id, so
        // earlier openings do not count.
        FormView home = SessionManager.getCurrent().showForm("sys_mainpage");
        return SessionManager.getCurrent().getChildView(home.getPageId(), "sys_upgrade_notice");
    }

    private static long clerk() {
        // The clerk's primary key is cast to Long so it can be passed to loginAs.
        return (Long) user("notice_clerk").getPkValue();
    }

    @Test
    void noticeShowsOncePerSessionToAnAdministrator() {
        // The first opening in a session shows the notice and the second does not; after loginAs
        // starts a new session, it shows once more.
        assertNotNull(noticeOnHomePage());
        assertNull(noticeOnHomePage(), "not again in the same session");
        loginAs(adminId);
        assertNotNull(noticeOnHomePage(), "a new session shows it again");
    }

    @Test
    void noticeIsNotShownToOtherUsersToThoseWhoOptedOutOrToNewTenants() {
        long clerk = clerk();
        loginAs(clerk);
        assertNull(noticeOnHomePage(), "a plain user");
        // Listing the clerk's user name in perm.platformusers before logging in again makes the
        // notice appear for that user; finally clears it so other tests see a plain user.
        System.setProperty("perm.platformusers", "notice_clerk");
        try {
            loginAs(clerk);
            assertNotNull(noticeOnHomePage(), "a platform user");
        } finally {
            System.clearProperty("perm.platformusers");
        }

        loginAs(adminId);
        // One opt-out row for the administrator is enough to hide the notice, even though the
        // administrator has logged in again just before.
        save("sys_upgrade_notnoticeuser", "user", adminId);
        assertNull(noticeOnHomePage(), "an administrator who chose not to be told");

        // The opt-out is cleared first, so the null that follows can only come from
        // tenant.initialversion being 6.
        clear("sys_upgrade_notnoticeuser");
        System.setProperty("tenant.initialversion", "6");
        try {
            loginAs(adminId);
            assertNull(noticeOnHomePage(), "a tenant set up with version 6");
        } finally {
            System.clearProperty("tenant.initialversion");
        }
    }

    @Test
    void knowWithNoTipsRemembersTheUserAndDetailOpensTheIllustration() {
        QFilter[] mine = new QFilter[]{new QFilter("user", "=", adminId)};
        FormView notice = SessionManager.getCurrent().showForm("sys_upgrade_notice");
        notice.itemClick("know");
        // Clicking know while notips is unset stores no opt-out row for the current user.
        assertFalse(QueryServiceHelper.exists("sys_upgrade_notnoticeuser", mine));

        notice.getModel().setValue("notips", true);
        notice.itemClick("know");
        // With notips true, the same button stores a row keyed by the user, and the next login's
        // home page honours it.
        assertTrue(QueryServiceHelper.exists("sys_upgrade_notnoticeuser", mine));
        loginAs(adminId);
        assertNull(noticeOnHomePage());

        // The notice view from before the re-login is still used; opendetail opens the
        // illustration as its child.
        notice.itemClick("opendetail");
        assertNotNull(SessionManager.getCurrent().getChildView(notice.getPageId(), "sys_upgrade_illustration"));
    }

    private static Object image(String formId, Lang lang, String key) {
        // The language is set on the request before the form opens, so the control metadata read
        // next belongs to that language.
        RequestContext.get().setLang(lang);
        return SessionManager.getCurrent().showForm(formId).getControlMetadata(key).get("imageKey");
    }

    @Test
    void imagesFollowTheLanguage() {
        // Under zh_CN the imageKey of each checked control is null, while en_US and zh_TW give
        // paths ending in _EN and _TC.
        assertNull(image("sys_upgrade_notice", Lang.zh_CN, "imageap"));
        assertEquals("/images/pc/other/base_6.0x_sysnotice_dev_EN.png", image("sys_upgrade_notice", Lang.en_US, "imageap2"));
        assertEquals("/images/pc/other/base_6.0x_sysnotice_sys_TC.png", image("sys_upgrade_notice", Lang.zh_TW, "imageap"));
        assertNull(image("sys_upgrade_illustration", Lang.zh_CN, "imageap32"));
        assertEquals("/images/pc/other/base_6.0x_sysnotice_PublicSettings_EN.png", image("sys_upgrade_illustration", Lang.en_US, "imageap32"));
        assertEquals("/images/pc/other/base_6.0x_sysnotice_EnterpriseModeling_TC.png",
                image("sys_upgrade_illustration", Lang.zh_TW, "imageap31"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void illustrationSendsItsAnchorTree() {
        FormView illustration = SessionManager.getCurrent().showForm("sys_upgrade_illustration");
        List<Map<String, Object>> actions = illustration.getClientProxy().getActionResult();
        // The first client action carries the anchor control's key as anchorPoint.
        assertEquals("anchorcontrolap", ((Map<String, Object>) actions.get(0).get("p")).get("anchorPoint"));
        // reduce((a, b) -> b) keeps the last addItems call when the form sent several; orElseThrow
        // fails the test when none was sent.
        Map<String, Object> addItems = actions.stream().map(a -> (Map<String, Object>) a.get("p"))
                .filter(p -> "addItems".equals(p.get("methodname"))).reduce((a, b) -> b).orElseThrow(AssertionError::new);
        assertEquals("anchorcontrolap", addItems.get("key"));
        // The item list is the first argument of the addItems call.
        List<AnchorItems> items = (List<AnchorItems>) ((Object[]) addItems.get("args"))[0];
        // Four items sit at the top level, and the fourth one has its own two children, labelap5
        // and labelap51.
        assertEquals(Arrays.asList("labelap4", "labelap41", "labelap411", "labelap42"),
                items.stream().map(AnchorItems::getTarget).collect(Collectors.toList()));
        assertEquals("菜单级调整详情", items.get(3).getCaption());
        assertEquals(Arrays.asList("labelap5", "labelap51"),
                items.get(3).getItems().stream().map(AnchorItems::getTarget).collect(Collectors.toList()));
    }
}
