/*
 * Tests the full-text index settings form. Picking an entity in the fentitynumber picker fills
 * ffieldname with default fields. The field button then opens a field picker whose rows start with
 * those fields ticked, and whatever the picker returns replaces the list as comma-joined keys.
 * Child views are found through the session by the parent's page id and the child form id.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** Job C10: the full-text index settings take their entity's fields. */
class FullTextIndexTest extends HostTestSupport {

    /**
     * Repeated picks on one form each overwrite ffieldname.
     */
    private static void pickEntity(FormView form, String entity) {
        pick(form.openF7("fentitynumber"), entity);
    }

    @Test
    void pickingAnEntityFillsItsNumberAndNameOrBillNumber() {
        FormView form = SessionManager.getCurrent().showForm("bos_fulltextindex");
        // Three cases: bos_user gives "number,name", this index entity gives "billno", and
        // sys_mainpage gives an empty string.
        pickEntity(form, "bos_user");
        assertEquals("number,name", form.getModel().getValue("ffieldname"));
        pickEntity(form, "bos_fulltextindex");
        assertEquals("billno", form.getModel().getValue("ffieldname"));
        pickEntity(form, "sys_mainpage");
        assertEquals("", form.getModel().getValue("ffieldname"));
    }

    @Test
    void theFieldButtonOpensThePickerAndTakesItsChoice() {
        FormView form = SessionManager.getCurrent().showForm("bos_fulltextindex");
        // With no entity picked, the button shows a message and opens no field picker.
        form.click("ffieldname");
        assertEquals(Collections.singletonList("message: 请先选择实体对象"), form.getMessages());
        assertNull(SessionManager.getCurrent().getChildView(form.getPageId(), "ide_listfieldid"));

        pickEntity(form, "bos_user");
        form.click("ffieldname");
        FormView picker = SessionManager.getCurrent().getChildView(form.getPageId(), "ide_listfieldid");
        DynamicObjectCollection rows = picker.getModel().getEntryEntity("fieldentry");
        // A row starts ticked exactly when its key is number or name, and username is ticked here
        // as well. Pressing OK then gives "number,name,username" in that order.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            assertEquals("number".equals(row.getString("fieldkey")) || "name".equals(row.getString("fieldkey")),
                    row.getBoolean("checked"), row.getString("fieldkey"));
            if ("username".equals(row.getString("fieldkey"))) {
                picker.getModel().setValue("checked", true, i);
            }
        }
        picker.click("btnok");
        assertEquals("number,name,username", form.getModel().getValue("ffieldname"));
    }

    /** A picker that gives one entry per ticked field, or none. */
    @Test
    void everyReturnedFieldIsTakenAndNoneClearsTheFields() {
        FormView form = SessionManager.getCurrent().showForm("bos_fulltextindex");
        pickEntity(form, "bos_user");
        // Two rounds run on the same form. The first returns two entries and yields
        // "number,username"; the second returns an empty list and clears the field. The picker is
        // closed after each round so the next click opens a fresh one.
        for (List<?> choice : Arrays.asList(Arrays.asList(value("number"), value("username")), Collections.emptyList())) {
            form.click("ffieldname");
            FormView picker = SessionManager.getCurrent().getChildView(form.getPageId(), "ide_listfieldid");
            picker.returnDataToParent(choice);
            picker.close();
            assertEquals(choice.isEmpty() ? "" : "number,username", form.getModel().getValue("ffieldname"));
        }
    }

    /**
     * One returned entry in the shape the picker sends back: a single map whose key is "value".
     */
    private static Map<String, Object> value(String key) {
        return Collections.singletonMap("value", key);
    }
}
