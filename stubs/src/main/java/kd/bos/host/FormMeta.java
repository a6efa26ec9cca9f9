// Stand-in host: one form or entity as its metadata file (metadata/<id>.json) describes it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMeta {

    private final JSONObject json;

    public FormMeta(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getId() {
        return json.getString("id");
    }

    public String getName() {
        String name = json.getString("name");
        return name == null ? getId() : name;
    }

    /** basedata, bill, dynamic or parameter. */
    public String getType() {
        String type = json.getString("type");
        return type == null ? "dynamic" : type;
    }

    public String getTable() {
        return json.getString("table");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    public List<String> getListPlugins() {
        return strings(json.getJSONArray("listPlugins"));
    }

    public JSONObject getFields() {
        return object(json, "fields");
    }

    public JSONObject getEntries() {
        return object(json, "entries");
    }

    /** The control class name of a key that is not a field, or null ("Button" or {"type": "Button", "operation": "save"}). */
    public String getControlType(String key) {
        Object spec = object(json, "controls").get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
    }

    /** The operation that a button invokes, or null. */
    public String getControlOperation(String key) {
        Object spec = object(json, "controls").get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("operation") : null;
    }

    /** Toolbar key to its items, each item key to the operation key it invokes. */
    public JSONObject getItems() {
        return object(json, "items");
    }

    /** The toolbar that holds an item, or null. */
    public String getToolbarOf(String itemKey) {
        JSONObject items = getItems();
        for (String bar : items.keySet()) {
            if (items.getJSONObject(bar).containsKey(itemKey)) {
                return bar;
            }
        }
        return null;
    }

    /** The operation key that an item invokes, or null. */
    public String getItemOperation(String itemKey) {
        String bar = getToolbarOf(itemKey);
        return bar == null ? null : getItems().getJSONObject(bar).getString(itemKey);
    }

    /** The operation's settings (type, plugins), or null. */
    public JSONObject getOperation(String operationKey) {
        return object(json, "operations").getJSONObject(operationKey);
    }

    private static JSONObject object(JSONObject parent, String key) {
        JSONObject o = parent.getJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    static List<String> strings(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Object o : array) {
            list.add(o.toString());
        }
        return list;
    }
}
