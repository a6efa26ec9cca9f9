/*
 * Exercises the distribution scheme form, its save and the scheme list for a master tenant M and a
 * tenant T2. fixture builds a bos_user domain, a source schema with number and name properties,
 * and two data copies from it: D1 targeting bos_user and D2 targeting bos_org. Saving a scheme is
 * expected to create triggers for T2 in the integration data copy service: an event trigger, an
 * auto trigger when scheduled, and a manual one on execute. trigger() finds each trigger through
 * its ctsy_dist_trigger link by type and tenant. The list's enable, disable and delete actions are
 * checked through those triggers' enable flags.
 */
package kd.bos.base.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs E6–E8: the distribution scheme form, its save, the scheme list. */
class CtsyDistributSchemeTest extends CtsySupport {

    /**
     * These hold tenant T2, the bos_user domain and data copy D1, and they are rebuilt before
     * every test.
     */
    private DynamicObject tenant;
    private DynamicObject domain;
    private DynamicObject copy;

    @BeforeEach
    void fixture() {
        // Domains, schemas and data copies are emptied so that the pickers list only what fixture
        // saves.
        clear("ctsy_domain", "isc_metadata_schema", "isc_data_copy");
        tenant("M", "1000", "0");
        tenant = tenant("T2", "2000", "1");
        domain = save("ctsy_domain", "number", "bos_user", "name", "人员", "basedataid", "bos_user");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        source.set("number", "src_user");
        // The source schema gets two properties in this order, so row 1 of the property picker is
        // name.
        for (String[] property : new String[][]{{"number", "编码"}, {"name", "名称"}}) {
            DynamicObject row = source.getDynamicObjectCollection("prop_entryentity").addNew();
            row.set("prop_name", property[0]);
            row.set("prop_label", property[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
        copy = save("isc_data_copy", "number", "D1", "source_schema", source, "target_schema", save("isc_metadata_schema", "number", "bos_user"));
        // D2 targets bos_org, so the picker is expected to leave it out for the bos_user group.
        save("isc_data_copy", "number", "D2", "source_schema", source, "target_schema", save("isc_metadata_schema", "number", "bos_org"));
    }

    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /** The scheme form as the user fills it in: group, integration scheme, tenant, one filter row. */
    private FormView schemeForm(boolean scheduled) {
        FormView form = SessionManager.getCurrent().showForm("ctsy_distribut_scheme");
        // Interval d gives the daily schedule, and the start is now with expiry a day ahead, which
        // passes the date checks on save.
        Object[] pairs = {"number", "S1", "name", "方案一", "group", domain.getPkValue(), "iscdataid", copy.getPkValue(),
                "multenantid", List.of(tenant.getPkValue()), "schedule_switch", scheduled, "interval", "d",
                "validated_time", new Date(), "expired_time", daysFromNow(1)};
        for (int i = 0; i < pairs.length; i += 2) {
            form.getModel().setValue((String) pairs[i], pairs[i + 1]);
        }
        // One filter row, number = admin, which the save is expected to copy into the event
        // trigger's filter entries.
        form.getModel().createNewEntryRow("filter_entries");
        form.getModel().setValue("filter_column", "number", 0);
        form.getModel().setValue("filter_value_fixed", "admin", 0);
        return form;
    }

    private DynamicObject trigger(String type) {
        // The link row ties a trigger type and tenant to the trigger, and null means no such link
        // exists for T2.
        DynamicObject link = BusinessDataServiceHelper.loadSingle("ctsy_dist_trigger", new QFilter[]{
                new QFilter("trigger_type", "=", type), new QFilter("tenantid", "=", tenant.getPkValue())});
        return link == null ? null : link.getDynamicObject("triggerid");
    }

    @Test
    void schemeFormFiltersPickersPicksAFilterColumnAndChecksTheSchedule() {
        FormView form = SessionManager.getCurrent().showForm("ctsy_distribut_scheme");
        // The schedule panel stays hidden until schedule_switch is on.
        assertFalse(form.isVisible("schedule_panel"));
        form.getModel().setValue("group", domain.getPkValue());
        ListView copies = form.openF7("iscdataid");
        // With group bos_user, only D1, whose target schema is bos_user, is offered.
        assertEquals(List.of("D1"), numbers(copies.getListRows()));
        pick(copies, copy.getPkValue());
        // The tenant picker offers T2 but not the master M.
        assertEquals(List.of("T2"), numbers(form.openF7("multenantid").getListRows()));

        form.getModel().createNewEntryRow("filter_entries");
        // Double-clicking the filter column opens the source schema's property list, and picking
        // row 1 fills column name with label 名称.
        form.cellDoubleClick("filter_entries", "filter_column", 0);
        FormView properties = SessionManager.getCurrent().lastView("isc_meta_properties");
        properties.<EntryGrid>getControl("entryentity").selectRows(1);
        properties.click("btnok");
        assertEquals("name", form.getModel().getValue("filter_column", 0));
        assertEquals("名称", form.getModel().getValue("filter_label", 0));

        form.getModel().setValue("schedule_switch", true);
        assertTrue(form.isVisible("schedule_panel"));
        form.getModel().setValue("interval", "d");
        // A daily interval yields the cron expression for 01:00 every day.
        assertEquals("0 0 1 ? * *", form.getModel().getValue("schedule"));
        form.getModel().setValue("validated_time", daysFromNow(-3));
        form.getModel().setValue("expired_time", daysFromNow(-1));
        // An expiry in the past is refused first, then a start after the expiry is refused, and
        // neither attempt stores a scheme.
        form.itemClick("bar_save");
        assertEquals("tip: 过期时间必须大于当前时间。", lastMessage(form));
        form.getModel().setValue("validated_time", daysFromNow(3));
        form.getModel().setValue("expired_time", daysFromNow(1));
        form.itemClick("bar_save");
        assertEquals("tip: 启用时间必须在过期时间之前。", lastMessage(form));
        assertTrue(QueryServiceHelper.query("ctsy_distribut_scheme", "id", null).isEmpty());
    }

    @Test
    void savingASchemeCreatesItsTriggersPerTenantEnabledInTheIntegrationService() {
        schemeForm(true).itemClick("bar_save");
        // The event trigger fires on save, audit and save-and-new, points at D1 and at the source
        // of the tenant's integration link, and carries the filter row.
        DynamicObject event = trigger("event");
        assertEquals("1", event.getString("enable"));
        assertEquals("save,audit,saveandnew", event.getString("events"));
        assertEquals(copy.getPkValue(), event.getDynamicObject("data_copy").getPkValue());
        assertEquals(source(tenant.getLong("isclinkid")).getPkValue(), event.getDynamicObject("new_target_system").getPkValue());
        assertEquals("admin", event.getDynamicObjectCollection("filter_entries").get(0).getString("filter_value_fixed"));
        // A scheduled scheme also gets an auto trigger with the same cron expression.
        DynamicObject auto = trigger("auto");
        assertEquals("1", auto.getString("enable"));
        assertEquals("0 0 1 ? * *", auto.getString("schedule"));
    }

    @Test
    void resavingASchemeWhoseTriggersWereDeletedRecordsTheNewTriggers() {
        schemeForm(true).itemClick("bar_save");
        // With every trigger deleted, execute still creates and records a fresh, enabled manual
        // trigger.
        clear("isc_data_copy_trigger");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("ctsy_distribut_scheme", new QFilter[]{new QFilter("number", "=", "S1")});
        ListView list = SessionManager.getCurrent().showList("ctsy_distribut_scheme");
        list.select(scheme.getPkValue());
        list.itemClick("execute");
        assertEquals("1", trigger("manual").getString("enable"));
        clear("isc_data_copy_trigger");
        // Saving twice after clearing must not duplicate triggers: exactly two exist afterwards,
        // the event and the auto trigger.
        for (int i = 0; i < 2; i++) {
            OperationServiceHelper.executeOperate("save", "ctsy_distribut_scheme", new DynamicObject[]{reload(scheme)}, null);
        }
        assertEquals(2, QueryServiceHelper.query("isc_data_copy_trigger", "id", null).size());
        assertEquals("1", trigger("event").getString("enable"));
        assertEquals("1", trigger("auto").getString("enable"));
    }

    @Test
    void schemeSaveIsRefusedWithoutTenantsAndFailsWithoutTheTenantsDataSource() {
        FormView form = schemeForm(false);
        // Clearing the target tenants makes the save fail with the empty-tenant error.
        form.getModel().setValue("multenantid", null);
        form.itemClick("bar_save");
        assertEquals("error: 分发方案的目标租户为空。", lastMessage(form));

        // An isclinkid of 0 leaves the tenant without an integration data source, so the save
        // fails and no event trigger is recorded.
        update(tenant, "isclinkid", 0L);
        form = schemeForm(false);
        form.itemClick("bar_save");
        assertEquals("error: 租户连接数据源异常。", lastMessage(form));
        assertNull(trigger("event"));
    }

    @Test
    void schemeListExecutesShowsExecutionsAndTogglesTriggers() {
        schemeForm(false).itemClick("bar_save");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("ctsy_distribut_scheme", new QFilter[]{new QFilter("number", "=", "S1")});
        ListView list = SessionManager.getCurrent().showList("ctsy_distribut_scheme");
        // The tree's root is 全部, and the new item is refused with a tip until a group node below
        // it is chosen.
        TreeNode root = list.<TreeView>getControl("treeview").getRoots().get(0);
        assertEquals("全部", root.getText());
        list.itemClick("tblnew");
        assertEquals("tip: 请选择主数据分组。", lastMessage(list));
        list.clickTreeNode("treeview", root.getChildren().get(0).getId());
        assertEquals(List.of("S1"), numbers(list.getListRows()));

        list.select(scheme.getPkValue());
        // Execute creates a manual trigger and one execution pointing at it, and show_executions
        // lists that execution.
        list.itemClick("execute");
        DynamicObject manual = trigger("manual");
        DynamicObject execution = BusinessDataServiceHelper.loadSingle("isc_data_copy_execution", new QFilter[0]);
        assertEquals(manual.getPkValue(), execution.getDynamicObject("trigger").getPkValue());
        list.itemClick("show_executions");
        assertEquals(1, SessionManager.getCurrent().<ListView>lastView("isc_data_copy_execution").getListRows().size());

        // Disable sets enable to 0 on the triggers and makes execute refuse, enable turns them
        // back on, and delete disables them and removes the scheme.
        list.itemClick("tbldisable");
        assertEquals("0", trigger("event").getString("enable"));
        assertEquals("0", trigger("manual").getString("enable"));
        list.itemClick("execute");
        assertEquals("tip: 分发方案未启用。", lastMessage(list));
        list.itemClick("tblenable");
        assertEquals("1", trigger("event").getString("enable"));
        list.itemClick("tbldel");
        assertEquals("0", trigger("event").getString("enable"));
        assertNull(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "ctsy_distribut_scheme"));
    }

    @Test
    void executingASchemeWithoutTenantsShowsOnlyTheError() {
        // The scheme is saved directly with no target tenants, bypassing the form checks, so
        // execute reports the empty-tenant error.
        DynamicObject scheme = save("ctsy_distribut_scheme", "number", "S2", "group", domain, "iscdataid", copy);
        ListView list = SessionManager.getCurrent().showList("ctsy_distribut_scheme");
        list.select(scheme.getPkValue());
        list.itemClick("execute");
        assertEquals("error: 分发方案的目标租户为空。", lastMessage(list));
    }
}
