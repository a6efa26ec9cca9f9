/*
 * Walks the tenant–org relation form. Its tree puts the master tenant at the root with the other
 * tenants below it. Clicking a tenant node shows the new button, and pickers then add admin orgs
 * or business units as entry rows. Each add or delete writes relation rows at once. The related
 * helper reads those rows by tenant and type, "0" for the admin org tab and "1" for the unit tab,
 * so the tests can compare the grid with the store.
 */
package kd.bos.base.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job E5: the tenant–org relations. */
class CtsyTenantOrgRelationTest extends CtsySupport {

    /**
     * Returns the orgid of each relation row for the given tenant and type, in the order the query
     * gives them.
     */
    private static List<Object> related(DynamicObject tenant, String type) {
        return QueryServiceHelper.query("ctsy_tenantorgrelation", "orgid", new QFilter[]{
                new QFilter("tenantid", "=", tenant.getPkValue()), new QFilter("type", "=", type)})
                .stream().map(r -> r.get("orgid")).collect(Collectors.toList());
    }

    private static void pick(String entity, Object... orgs) {
        // Uses the picker most recently shown for the entity, so it must come right after the
        // click that opened that picker.
        pick(SessionManager.getCurrent().<ListView>lastView(entity), orgs);
    }

    @Test
    void addTwoOrgsToATenantDeleteOneAndAddAUnit() {
        clear("bos_org");
        // The type "0" tenant becomes the tree root, and the type "1" tenant becomes its first
        // child.
        tenant("M", "1000", "0");
        DynamicObject tenant = tenant("T2", "2000", "1");
        DynamicObject o1 = save("bos_adminorg", "number", "o1", "name", "行政组织一");
        DynamicObject o2 = save("bos_adminorg", "number", "o2", "name", "行政组织二");
        DynamicObject unit = save("bos_org", "number", "u1", "name", "业务单元一");

        FormView form = SessionManager.getCurrent().showForm("ctsy_tenantorgrelationform");
        TreeNode root = form.<TreeView>getControl("treeview").getRoots().get(0);
        assertEquals("租户M", root.getText());
        assertEquals(tenant.getPkValue().toString(), root.getChildren().get(0).getId());
        // The new button stays hidden until a tenant node is clicked.
        assertFalse(form.isVisible("advconbaritemnew"));

        form.clickTreeNode("treeview", tenant.getPkValue().toString());
        assertTrue(form.isVisible("advconbaritemnew"));
        form.itemClick("advconbaritemnew");
        pick("bos_adminorg", o1.getPkValue(), o2.getPkValue());
        assertEquals(2, form.getModel().getEntryRowCount("orgentity"));
        assertEquals(2, related(tenant, "0").size());

        // Row 0 holds o1 because o1 was picked first. Deleting it therefore leaves only o2, both
        // in the grid and in the stored relations.
        form.<EntryGrid>getControl("orgentity").selectRows(0);
        form.itemClick("advconbaritemdel");
        assertEquals(1, form.getModel().getEntryRowCount("orgentity"));
        assertEquals(List.of(o2.getPkValue()), related(tenant, "0"));

        // On the unit tab, the same new button adds to unitentity and writes relations of type
        // "1".
        form.selectTab("tabap", "unittabpageap");
        assertEquals(0, form.getModel().getEntryRowCount("unitentity"));
        form.itemClick("advconbaritemnew");
        pick("bos_org", unit.getPkValue());
        assertEquals("业务单元一", form.getModel().getEntryRowEntity("unitentity", 0).getDynamicObject("unitid").getString("name"));
        assertEquals(List.of(unit.getPkValue()), related(tenant, "1"));
    }
}
