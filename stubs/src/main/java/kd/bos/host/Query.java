// Stand-in host: the platform's query of entity fields ("a.b" paths; a reference gives its key, an entry or
// multi-select reference gives one row per item).
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CollectionProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Each result row as field name → value, in field order. */
    public static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Orm.type(entity);
        Map<String, String> paths = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                paths.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        String fan = null;
        for (String path : paths.values()) {
            String head = path.split("\\.")[0];
            DynamicProperty p = type.getProperty(head);
            if (path.contains(".") && p instanceof CollectionProp) {
                fan = p.getName();
                break;
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Orm.load(type, filters, orderBy, -1)) {
            List<DynamicObject> items = new ArrayList<>();
            if (fan != null) {
                items.addAll(row.getDynamicObjectCollection(fan));
            }
            if (items.isEmpty()) {
                items.add(null);
            }
            for (DynamicObject item : items) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : paths.entrySet()) {
                    String path = e.getValue();
                    boolean inFan = fan != null && path.startsWith(fan + ".");
                    values.put(e.getKey(), inFan ? (item == null ? null : value(item, path.substring(fan.length() + 1))) : value(row, path));
                }
                result.add(values);
                if (top >= 0 && result.size() >= top) {
                    return result;
                }
            }
        }
        return result;
    }

    private static Object value(DynamicObject row, String path) {
        Object v = row.get(path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** The rows as plain objects whose property names are the field names. */
    public static DynamicObjectCollection collection(List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType("query");
        if (!rows.isEmpty()) {
            for (String name : rows.get(0).keySet()) {
                type.addProperty(new DynamicProperty(name, "object", name));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> values : rows) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            result.add(row);
        }
        return result;
    }
}
