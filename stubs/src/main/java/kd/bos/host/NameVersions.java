// Stand-in host: the name history of base data that enables name versions: the entry name$version that such an
// entity gets, and the version row that its save records when the nameVersionParameters option asks for one.
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

final class NameVersions {

    static final String ENTRY = "name$version";

    private static final String FIELDS = "{'name$version$name':'localetext','name$version$startdate':'datetime',"
            + "'name$version$enddate':'datetime','name$version$enable':'checkbox','name$version$creator':'basedata:bos_user',"
            + "'name$version$modifier':'basedata:bos_user','name$version$createtime':'datetime','name$version$modifytime':'datetime'}";

    private NameVersions() {
    }

    /** The entity's entries, with name$version (table: the entity's table + "_nv") when it enables name versions. */
    static JSONObject entries(FormMeta meta, JSONObject entries) {
        if (!"basedata".equals(meta.getType()) || !meta.getJson().getBooleanValue("enableNameVersion")) {
            return entries;
        }
        JSONObject all = new JSONObject(new LinkedHashMap<>(entries));
        JSONObject entry = new JSONObject();
        entry.put("table", meta.getTable() + "_nv");
        entry.put("fields", JSON.parseObject(FIELDS));
        all.put(ENTRY, entry);
        return all;
    }

    /**
     * Saving with the option nameVersionParameters ({pk: {version field: value}}) adds to each of those rows an
     * enabled version row with its current name and the given values.
     */
    static void record(MainEntityType type, String operationType, DynamicObject[] rows, OperateOption option) {
        String parameters = option.getVariableValue("nameVersionParameters", null);
        if (!"save".equals(operationType) || parameters == null || type.getProperty(ENTRY) == null) {
            return;
        }
        // the keys come back as numbers when the caller's keys were
        Map<String, JSONObject> byPk = new HashMap<>();
        JSONObject json = JSON.parseObject(parameters);
        for (Object key : json.keySet()) {
            byPk.put(String.valueOf(key), (JSONObject) json.get(key));
        }
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            JSONObject values = byPk.get(String.valueOf(row.getPkValue()));
            if (values == null) {
                continue;
            }
            DynamicObject version = row.getDynamicObjectCollection(ENTRY).addNew();
            version.set("name$version$name", row.get(((BasedataEntityType) type).getNameProperty()));
            version.set("name$version$enable", true);
            version.set("name$version$creator", user);
            version.set("name$version$modifier", user);
            version.set("name$version$createtime", now);
            version.set("name$version$modifytime", now);
            for (String key : values.keySet()) {
                version.set(key, values.get(key));
            }
        }
    }
}
