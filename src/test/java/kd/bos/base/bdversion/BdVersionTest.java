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

    @BeforeEach
    void records() {
        clear("bdv_demo", "bos_bdversioncfg");
        save("bdv_demo", "id", 1001L, "masterid", 1001L, "number", "01", "name", "甲");
        save("bdv_demo", "id", 1002L, "masterid", 1002L, "number", "02", "name", "乙");
        // a personalised copy of 1001
        save("bdv_demo", "id", 1003L, "masterid", 1001L, "number", "01", "name", "甲");
    }


    private static String nameOf(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bdv_demo").getString("name");
    }

    private static FormView child(FormView parent, String formId) {
        return SessionManager.getCurrent().getChildView(parent.getPageId(), formId);
    }


    private static FormView rename(ListView list, long id) {
        list.select(id);
        list.itemClick("tblnamehistory");
        return child(list, "bos_bdrename");
    }

    private static void renameTo(ListView list, long id, String name, Date startDate) {
        FormView form = rename(list, id);
        form.getModel().setValue("name", name);
        form.getModel().setValue("startdate", startDate);
        form.click("btnok");
        form.close();
    }

    private static List<String> offered() {
        ListView picker = SessionManager.getCurrent().showForm("bos_bdversioncfg").openF7("basedataid");
        return picker.getListRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void configPickerOffersNameVersionEntitiesUntilConfigured() {
        assertTrue(offered().contains("bdv_demo"));
        assertFalse(offered().contains("bdv_plain"), "no name versions");

        FormView form = SessionManager.getCurrent().showForm("bos_bdversioncfg");
        ListView picker = form.openF7("basedataid");
        pick(picker, "bdv_demo");
        assertEquals("bdv_demo", form.getModel().getValue("number"));
        assertEquals("bdv", form.getModel().getDataEntity().getString("bizappid"));
        form.click("btnsave");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bos_bdversioncfg",
                new QFilter[]{new QFilter("basedataid", "=", "bdv_demo")});
        assertNotNull(saved, form.getMessages().toString());
        assertFalse(offered().contains("bdv_demo"));

        FormShowParameter reopen = new FormShowParameter();
        reopen.setFormId("bos_bdversioncfg");
        reopen.setPkId(saved.getPkValue());
        FormView opened = SessionManager.getCurrent().show(reopen);
        assertFalse(opened.isEnabled("basedataid"));
        assertFalse(opened.isVisible("btnsave"));
    }

    @Test
    void configOfAnEntityWithoutNameVersionsOrNameFieldIsRefused() {
        FormView form = SessionManager.getCurrent().showForm("bos_bdversioncfg");
        form.getModel().setValue("basedataid", "bdv_plain");
        form.getModel().setValue("name", "普通资料");
        form.click("btnsave");
        assertTrue(form.getMessages().contains("error: 业务对象“普通资料”未启用“支持名称历史”配置，请联系管理员。"), form.getMessages().toString());
        assertTrue(form.getMessages().contains("error: 业务对象“普通资料”的“名称字段”需要设置为“名称”，请重新设置。"));
        assertNull(BusinessDataServiceHelper.loadSingle("bos_bdversioncfg", new QFilter[]{new QFilter("basedataid", "=", "bdv_plain")}));
    }

    @Test
    void historyItemsShowOnlyForEntitiesWithNameVersions() {
        ListView plain = SessionManager.getCurrent().showList("bdv_plain");
        assertFalse(plain.isVisible("tblnamehistory"));
        assertFalse(plain.isVisible("tblnamehistoryview"));
        ListView demo = SessionManager.getCurrent().showList("bdv_demo");
        assertTrue(demo.isVisible("tblnamehistory"));
        assertTrue(demo.isVisible("tblnamehistoryview"));
    }

    @Test
    void renameFromTheListSavesTheNameUpdatesTheTreeAndReleasesTheLock() {
        ListView list = SessionManager.getCurrent().showList("bdv_demo");
        assertEquals("甲", list.getTreeListView().getTreeModel().getRoot().getTreeNode("1001").getText());
        FormView form = rename(list, 1001L);
        assertEquals("01", form.getModel().getValue("number"));
        assertEquals("甲", form.getModel().getValue("oldname").toString());
        assertEquals(2000, ((Map<?, ?>) form.getControlMetadata("oldname").get("item")).get("maxlength"));
        assertEquals("yyyy-MM-dd", ((Map<?, ?>) form.getControlMetadata("startdate").get("item")).get("mask"));

        ListView other = SessionManager.getCurrent().showList("bdv_demo");
        assertNull(rename(other, 1001L), "locked while the rename is open");
        assertTrue(lastMessage(other).startsWith("tip: "));

        form.getModel().setValue("name", "甲新");
        form.getModel().setValue("startdate", daysFromNow(1));
        form.click("btnok");
        form.close();
        assertEquals("甲新", nameOf(1001L));
        assertEquals(1, list.getRefreshCount());
        assertEquals("甲新", list.getTreeListView().getTreeModel().getRoot().getTreeNode("1001").getText());
        FormView again = rename(other, 1001L);
        assertNotNull(again, "the lock is released on close");
        again.close();
    }

    @Test
    void overwritingAPendingRenameAsksFirst() {
        ListView list = SessionManager.getCurrent().showList("bdv_demo");
        Date pending = daysFromNow(3);
        renameTo(list, 1001L, "甲新", pending);
        FormView form = rename(list, 1001L);
        assertEquals(pending.getTime(), ((Date) form.getModel().getValue("oldstartdate")).getTime());
        form.getModel().setValue("name", "甲二");
        form.click("btnok");
        assertEquals("confirm: 前一次改名未生效。确认覆盖？", lastMessage(form));
        assertEquals("甲新", nameOf(1001L));
        form.confirm(MessageBoxResult.Yes);
        form.close();
        assertEquals("甲二", nameOf(1001L));
    }

    @Test
    void renameNeedsOneRowNoPersonalisedCopyAndANewName() {
        ListView list = SessionManager.getCurrent().showList("bdv_demo");
        list.select(1001L, 1002L);
        list.itemClick("tblnamehistory");
        assertEquals("tip: 请选择一条数据。", lastMessage(list));
        list.select(1003L);
        list.itemClick("tblnamehistory");
        assertEquals("tip: 个性化的数据不支持“改名”操作。", lastMessage(list));
        assertNull(child(list, "bos_bdrename"));

        FormView form = rename(list, 1002L);
        form.click("btnok");
        assertEquals("error: “名称”不能与“原名称”相同，请修改。", lastMessage(form));
        form.close();
        assertEquals(0, BusinessDataServiceHelper.loadSingle(1002L, "bdv_demo").getDynamicObjectCollection("name$version").size());
    }

    @Test
    void nameOfAnAuditedRecordIsLockedWhenItsFieldLocksOnAudit() {
        save("bdv_demo", "id", 1004L, "masterid", 1004L, "number", "04", "name", "丁", "status", "C");
        FormView form = rename(SessionManager.getCurrent().showList("bdv_demo"), 1004L);
        assertEquals("“名称”字段设置了“已审核”状态时锁定不允许修改。", form.<Label>getControl("tipslabel").getText());
        assertFalse(form.isEnabled("contentpanel"));
        assertFalse(form.isVisible("btnok"));
        form.close();
    }

    @Test
    void historyListsTheNamesNewestFirst() {
        ListView list = SessionManager.getCurrent().showList("bdv_demo");
        renameTo(list, 1002L, "乙一", daysFromNow(-1));
        renameTo(list, 1002L, "乙二", daysFromNow(2));
        list.select(1002L);
        list.itemClick("tblnamehistoryview");
        DynamicObjectCollection rows = child(list, "bos_bdnamehistorylist").getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("乙二", "乙一"), rows.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        assertEquals("1", rows.get(0).getString("enable"));
        assertEquals(adminId, rows.get(0).getLong("creator"));
    }
}
