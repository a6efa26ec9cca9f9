/*
 * Drives the domain form, the delete on the domain list and the app home form through the
 * session's views, then checks what the user sees and what is stored. Every test starts with no
 * domains, so a domain saved by one test cannot block a pick in another. The pick helper opens a
 * fresh domain form and chooses an entity in its base-data picker. The tests then save, delete or
 * read labels, and confirm stored rows by number or primary key.
 */
package kd.bos.base.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs A1–A3: the domain form, the domain delete, the app home. */
class CtsyDomainTest extends HostTestSupport {

    /**
     * This runs before every test, so the duplicate check in the refusal test sees only the domain
     * that test saved itself.
     */
    @BeforeEach
    void emptyDomains() {
        clear("ctsy_domain");
    }

    /**
     * Each call opens a new domain form, so two calls give two independent forms. Picking an
     * entity fills the form's number and name from it.
     */
    private FormView pick(String entityNumber) {
        FormView form = SessionManager.getCurrent().showForm("ctsy_domain");
        pick(form.openF7("basedataid"), entityNumber);
        return form;
    }

    @Test
    void pickerOffersBaseDataEntitiesAndCopiesNumberAndName() {
        // The picker is opened straight from a fresh form so its rows can be read before anything
        // is picked.
        ListView picker = SessionManager.getCurrent().showForm("ctsy_domain").openF7("basedataid");
        List<String> offered = picker.getListRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertTrue(offered.contains("bos_user"));
        assertFalse(offered.contains("ctsy_apphome"), "a dynamic form is no base data");

        FormView form = pick("bos_user");
        assertEquals("bos_user", form.getModel().getValue("number"));
        assertEquals("人员", form.getModel().getValue("name").toString());
        // Saving and then loading by number shows that the pick also stored the entity key in
        // basedataid, not only the copied number and name.
        form.itemClick("bar_save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("ctsy_domain", new QFilter[]{new QFilter("number", "=", "bos_user")});
        assertNotNull(saved);
        assertEquals("bos_user", saved.getString("basedataid"));
    }

    @Test
    void pickingAnEntityThatHasADomainIsRefused() {
        // The first domain is saved before the second pick, so the second form finds a stored
        // domain for the same entity. It then shows the error and leaves its number empty.
        pick("bos_user").itemClick("bar_save");
        FormView second = pick("bos_user");
        assertEquals("error: 基础资料已存在，请选择其他基础资料。", second.getMessages().get(0));
        assertEquals("", second.getModel().getValue("number"));
    }

    @Test
    void presetDomainsAreNotDeleted() {
        // Both rows are saved directly, without the form, and differ only in ispreset, "1" against
        // "0".
        DynamicObject preset = save("ctsy_domain", "number", "bos_user", "name", "人员", "basedataid", "bos_user", "ispreset", "1");
        DynamicObject other = save("ctsy_domain", "number", "ctsy_tenant", "name", "租户", "basedataid", "ctsy_tenant", "ispreset", "0");
        ListView list = SessionManager.getCurrent().showList("ctsy_domain");
        // Both rows go into one delete, so the test shows the preset row is refused while the
        // other row is still deleted.
        list.select(preset.getPkValue(), other.getPkValue());
        list.itemClick("tbldel");
        assertTrue(list.getMessages().contains("error: 系统预置数据不允许删除。"), list.getMessages().toString());
        assertNotNull(BusinessDataServiceHelper.loadSingle(preset.getPkValue(), "ctsy_domain"));
        assertNull(BusinessDataServiceHelper.loadSingle(other.getPkValue(), "ctsy_domain"));
    }

    @Test
    void appHomeCountsTenants() {
        // The shared setup clears only domains, so tenants are cleared here. Three tenants with
        // two enabled give the labels 3 in total, 2 enabled and 1 disabled.
        clear("ctsy_tenant");
        save("ctsy_tenant", "number", "t1", "enable", "1");
        save("ctsy_tenant", "number", "t2", "enable", "1");
        save("ctsy_tenant", "number", "t3", "enable", "0");
        FormView home = SessionManager.getCurrent().showForm("ctsy_apphome");
        assertEquals("3", home.<Label>getControl("amout").getText());
        assertEquals("2", home.<Label>getControl("enablenum").getText());
        assertEquals("1", home.<Label>getControl("disenablenum").getText());
    }
}
