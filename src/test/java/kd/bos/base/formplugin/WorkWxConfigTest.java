/*
 * Checks that saving the WeCom app configuration form keeps one row flagged for scan login in
 * t_bas_wxqyh. saveConfig fills agent id, corp id and the scan switch in a new form, clicks save
 * and returns the form so its messages can be read. scanFlags reads the table back as a map from
 * agent id to fisscan. Every test starts from an emptied configuration entity.
 */
package kd.bos.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** Job C9: the WeCom app configuration keeps exactly one scan-login default. */
class WorkWxConfigTest extends HostTestSupport {

    /**
     * This is the exact single message the save gives when it would leave no scan-login
     * configuration.
     */
    private static final String REFUSED = "error: 当前必须有应用配置用于扫码登录。";

    @BeforeEach
    void noConfigs() {
        clear("bos_workwxconfig");
    }

    private static FormView saveConfig(String agentId, String corpId, boolean scan) {
        FormView form = SessionManager.getCurrent().showForm("bos_workwxconfig");
        form.getModel().setValue("agentid", agentId);
        form.getModel().setValue("corpid", corpId);
        form.getModel().setValue("isscan", scan);
        form.itemClick("bar_save");
        return form;
    }

    /** Agent id → fisscan of the rows in t_bas_wxqyh. */
    private static Map<String, String> scanFlags() {
        // The TreeMap orders rows by agent id; if two rows shared an agent id, the one read last
        // would win.
        return DB.query(DBRoute.base, "select fagentid, fisscan from t_bas_wxqyh", rs -> {
            Map<String, String> flags = new TreeMap<>();
            while (rs.next()) {
                flags.put(rs.getString(1), rs.getString(2));
            }
            return flags;
        });
    }

    @Test
    void savingAScanDefaultClearsTheFlagOfTheOthers() {
        saveConfig("1001", "wx01", true);
        FormView second = saveConfig("1002", "wx01", true);
        // The second scan save succeeds, and the first row's fisscan turns from "1" to "0", so
        // only agent 1002 stays flagged.
        assertEquals(Collections.singletonList("success: 操作成功"), second.getMessages());
        Map<String, String> flags = scanFlags();
        assertEquals("0", flags.get("1001"));
        assertEquals("1", flags.get("1002"));
    }

    @Test
    void aNonDefaultIsRefusedWhenItWouldLeaveNoDefault() {
        // With no rows yet, a non-scan save is refused and nothing reaches the table.
        assertEquals(Collections.singletonList(REFUSED), saveConfig("1001", "wx01", false).getMessages());
        assertTrue(scanFlags().isEmpty());

        saveConfig("1001", "wx01", true);
        // Turning off the scan flag of the only default row, agent 1001, is refused as well.
        assertEquals(Collections.singletonList(REFUSED), saveConfig("1001", "wx01", false).getMessages());
        // A non-scan row for another agent is accepted because 1001 stays the default.
        saveConfig("1002", "wx01", false);
        Map<String, String> flags = scanFlags();
        assertEquals("1", flags.get("1001"));
        assertEquals("0", flags.get("1002"));
    }
}
