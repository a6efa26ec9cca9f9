/*
 * Drives the name-version feature through simulated forms and lists. It covers choosing which
 * entity keeps a name history, the rename dialog opened from a list (with its lock, overwrite
 * prompt and refusals) and the name history view. Before each test, records() empties the entities
 * and recreates two master records through the form, plus a personalised copy that points at the
 * first. The helpers rename, renameTo and offered wrap the UI steps, so tests read as user
 * actions. Assertions compare the exact texts the view shows, each prefixed by its message kind.
 */
package kd.bos.base.bdversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs B1–B4: the name-version config, the list's history items, renaming with an effective date, the name history. */
class BdVersionTest extends HostTestSupport {

    /**
     * These hold the ids of the two masters and of the personalised copy, and they are rebuilt
     * before every test.
     */
    private long first;
    private long second;
    private long copy;

    @BeforeEach
    void records() {
        // Both entities are emptied first so that earlier tests leave no records or configs that
        // would change the pickers or the lists.
        clear("bos_org", "bos_bdversioncfg");
        first = created("01", "甲");
        second = created("02", "乙");
        // a personalised copy of the first
        copy = (Long) save("bos_org", "masterid", first, "number", "01", "name", "甲").getPkValue();
    }

    /** A record created through the host's form, its own master. */
    private static long created(String number, String name) {
        FormView form = SessionManager.getCurrent().showForm("bos_org");
        form.getModel().setValue("number", number);
        form.getModel().setValue("name", name);
        // Saving through the toolbar leaves the new primary key on the form's data entity, which
        // is read back as the id.
        form.itemClick("bar_save");
        return (Long) form.getModel().getDataEntity().getPkValue();
    }


    private static String nameOf(long id) {
        // The record is reloaded from storage, so a name saved by the rename dialog is seen rather
        // than a value held by an open form.
        return BusinessDataServiceHelper.loadSingle(id, "bos_org").getString("name");
    }

    private static FormView child(FormView parent, String formId) {
        // Tests assert null here to show that a dialog never opened for that list.
        return SessionManager.getCurrent().getChildView(parent.getPageId(), formId);
    }


    private static FormView rename(ListView list, long id) {
        list.select(id);
        // The rename dialog opens as a child of the list only when the selected row passes the
        // list's checks, and the tests assert null when it does not.
        list.itemClick("tblnamehistory");
        return child(list, "bos_bdrename");
    }

    private static void renameTo(ListView list, long id, String name, Date startDate) {
        FormView form = rename(list, id);
        form.getModel().setValue("name", name);
        form.getModel().setValue("startdate", startDate);
        // OK saves the new name, and closing the dialog afterwards releases the rename lock, as
        // the lock test shows.
        form.click("btnok");
        form.close();
    }

    private static List<String> offered() {
        // A fresh config form is opened on each call, so the F7 list reflects the entities
        // configured up to that moment.
        ListView picker = SessionManager.getCurrent().showForm("bos_bdversioncfg").openF7("basedataid");
        return picker.getListRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void configPickerOffersNameVersionEntitiesUntilConfigured() {
        assertTrue(offered().contains("bos_org"));
        assertFalse(offered().contains("bos_user"), "no name versions");

        FormView form = SessionManager.getCurrent().showForm("bos_bdversioncfg");
        ListView picker = form.openF7("basedataid");
        // Picking an entity fills the form's number and owning application from that entity, here
        // bos_org and bos.
        pick(picker, "bos_org");
        assertEquals("bos_org", form.getModel().getValue("number"));
        assertEquals("bos", form.getModel().getDataEntity().getString("bizappid"));
        form.click("btnsave");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bos_bdversioncfg",
                new QFilter[]{new QFilter("basedataid", "=", "bos_org")});
        assertNotNull(saved, form.getMessages().toString());
        // Once its config is saved, the entity drops out of the picker.
        assertFalse(offered().contains("bos_org"));

        FormShowParameter reopen = new FormShowParameter();
        reopen.setFormId("bos_bdversioncfg");
        reopen.setPkId(saved.getPkValue());
        // Reopening the saved config by pk shows it read-only: the entity field is disabled and
        // save is hidden.
        FormView opened = SessionManager.getCurrent().show(reopen);
        assertFalse(opened.isEnabled("basedataid"));
        assertFalse(opened.isVisible("btnsave"));
    }

    @Test
    void configOfAnEntityWithoutNameVersionsOrNameFieldIsRefused() {
        FormView form = SessionManager.getCurrent().showForm("bos_bdversioncfg");
        // bdv_plain lacks both the name-history switch and a name field set to 名称, so a single
        // save reports both errors.
        form.getModel().setValue("basedataid", "bdv_plain");
        form.getModel().setValue("name", "普通资料");
        form.click("btnsave");
        assertTrue(form.getMessages().contains("error: 业务对象“普通资料”未启用“支持名称历史”配置，请联系管理员。"), form.getMessages().toString());
        assertTrue(form.getMessages().contains("error: 业务对象“普通资料”的“名称字段”需要设置为“名称”，请重新设置。"));
        // When validation fails, no config row is stored.
        assertNull(BusinessDataServiceHelper.loadSingle("bos_bdversioncfg", new QFilter[]{new QFilter("basedataid", "=", "bdv_plain")}));
    }

    @Test
    void historyItemsShowOnlyForEntitiesWithNameVersions() {
        // Both history toolbar items are hidden on a list whose entity has no name versions and
        // are shown on bos_org.
        ListView plain = SessionManager.getCurrent().showList("bos_user");
        assertFalse(plain.isVisible("tblnamehistory"));
        assertFalse(plain.isVisible("tblnamehistoryview"));
        ListView versioned = SessionManager.getCurrent().showList("bos_org");
        assertTrue(versioned.isVisible("tblnamehistory"));
        assertTrue(versioned.isVisible("tblnamehistoryview"));
    }

    @Test
    void renameFromTheListSavesTheNameUpdatesTheTreeAndReleasesTheLock() {
        ListView list = SessionManager.getCurrent().showList("bos_org");
        // The tree node keyed by the record's pk shows the current name, and it is checked again
        // after the rename.
        assertEquals("甲", list.getTreeListView().getTreeModel().getRoot().getTreeNode(String.valueOf(first)).getText());
        FormView form = rename(list, first);
        assertEquals("01", form.getModel().getValue("number"));
        assertEquals("甲", form.getModel().getValue("oldname").toString());
        // The old-name field allows 2000 characters and the start date is masked to a day, as read
        // from the control metadata.
        assertEquals(2000, ((Map<?, ?>) form.getControlMetadata("oldname").get("item")).get("maxlength"));
        assertEquals("yyyy-MM-dd", ((Map<?, ?>) form.getControlMetadata("startdate").get("item")).get("mask"));

        // A second list on the same entity cannot open a rename for the same record while the
        // first dialog is open, and it gets a tip instead.
        ListView other = SessionManager.getCurrent().showList("bos_org");
        assertNull(rename(other, first), "locked while the rename is open");
        assertTrue(lastMessage(other).startsWith("tip: "));

        form.getModel().setValue("name", "甲新");
        // Even with a start date one day ahead, nameOf reads the new name right after OK.
        form.getModel().setValue("startdate", daysFromNow(1));
        form.click("btnok");
        form.close();
        assertEquals("甲新", nameOf(first));
        // Closing the dialog refreshes the first list once and updates the tree node's text.
        assertEquals(1, list.getRefreshCount());
        assertEquals("甲新", list.getTreeListView().getTreeModel().getRoot().getTreeNode(String.valueOf(first)).getText());
        // Reopening from the other list now succeeds because closing released the lock.
        FormView again = rename(other, first);
        assertNotNull(again, "the lock is released on close");
        again.close();
    }

    @Test
    void overwritingAPendingRenameAsksFirst() {
        ListView list = SessionManager.getCurrent().showList("bos_org");
        // A start date three days ahead leaves a pending rename, which the next dialog shows as
        // oldstartdate.
        Date pending = daysFromNow(3);
        renameTo(list, first, "甲新", pending);
        FormView form = rename(list, first);
        assertEquals(pending.getTime(), ((Date) form.getModel().getValue("oldstartdate")).getTime());
        form.getModel().setValue("name", "甲二");
        // OK on a record with a pending rename asks for confirmation first, and the stored name
        // stays unchanged until the answer is Yes.
        form.click("btnok");
        assertEquals("confirm: 前一次改名未生效。确认覆盖？", lastMessage(form));
        assertEquals("甲新", nameOf(first));
        form.confirm(MessageBoxResult.Yes);
        form.close();
        assertEquals("甲二", nameOf(first));
    }

    @Test
    void renameNeedsOneRowNoPersonalisedCopyAndANewName() {
        ListView list = SessionManager.getCurrent().showList("bos_org");
        // Selecting two rows is refused with a tip asking for a single row.
        list.select(first, second);
        list.itemClick("tblnamehistory");
        assertEquals("tip: 请选择一条数据。", lastMessage(list));
        // The copy's masterid points at another record, so the list treats it as personalised and
        // refuses the rename.
        list.select(copy);
        list.itemClick("tblnamehistory");
        assertEquals("tip: 个性化的数据不支持“改名”操作。", lastMessage(list));
        assertNull(child(list, "bos_bdrename"));

        FormView form = rename(list, second);
        form.click("btnok");
        // OK with an unchanged name is refused, and nothing is written to the name$version
        // collection.
        assertEquals("error: “名称”不能与“原名称”相同，请修改。", lastMessage(form));
        form.close();
        assertEquals(0, BusinessDataServiceHelper.loadSingle(second, "bos_org").getDynamicObjectCollection("name$version").size());
    }

    @Test
    void renameUnderACachedCreateOrgRefusesARowWithoutItAndOneDeleted() {
        clear("bdv_ctrl");
        long gone = (Long) save("bdv_ctrl", "number", "01", "name", "甲").getPkValue();
        long noOrg = (Long) save("bdv_ctrl", "number", "02", "name", "乙").getPkValue();
        ListView list = SessionManager.getCurrent().showList("bdv_ctrl");
        // Putting createOrg in the list's page cache makes the list check each row's creating org,
        // so a row saved without one is refused.
        list.getPageCache().put("createOrg", String.valueOf(first));
        list.select(noOrg);
        list.itemClick("tblnamehistory");
        assertEquals("tip: 不能修改非本组织创建的数据。", lastMessage(list));
        // Deleting the rows after the list was opened leaves the selected pk stale, which is
        // reported as an error instead of opening the dialog.
        clear("bdv_ctrl");
        list.select(gone);
        list.itemClick("tblnamehistory");
        assertEquals("error: 数据已不存在，请刷新页面。", lastMessage(list));
        assertNull(child(list, "bos_bdrename"));
    }

    @Test
    void nameOfAnAuditedRecordIsLockedWhenItsFieldLocksOnAudit() {
        // Status C makes the record audited. Because the name field locks on audit, the dialog
        // opens read-only with an explanation in tipslabel.
        long audited = (Long) save("bos_org", "number", "04", "name", "丁", "status", "C").getPkValue();
        FormView form = rename(SessionManager.getCurrent().showList("bos_org"), audited);
        assertEquals("“名称”字段设置了“已审核”状态时锁定不允许修改。", form.<Label>getControl("tipslabel").getText());
        assertFalse(form.isEnabled("contentpanel"));
        assertFalse(form.isVisible("btnok"));
        form.close();
    }

    @Test
    void historyListsTheNamesNewestFirst() {
        ListView list = SessionManager.getCurrent().showList("bos_org");
        // One rename has a past start date and one a future start date, and the history lists 乙二
        // before 乙一.
        renameTo(list, second, "乙一", daysFromNow(-1));
        renameTo(list, second, "乙二", daysFromNow(2));
        list.select(second);
        list.itemClick("tblnamehistoryview");
        DynamicObjectCollection rows = child(list, "bos_bdnamehistorylist").getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("乙二", "乙一"), rows.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // The newest row is enabled and records adminId, set by login(), as its creator.
        assertEquals("1", rows.get(0).getString("enable"));
        assertEquals(adminId, rows.get(0).getLong("creator"));
    }
}
