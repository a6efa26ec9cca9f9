// Stand-in for the host platform: an entity's runtime metadata (its fields), from its metadata file.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormMeta;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntityMetadata {

    private final FormMeta meta;

    public EntityMetadata(FormMeta meta) {
        this.meta = meta;
    }

    public String getId() {
        return meta.getId();
    }

    /** The field of that key (a TextField for text), or null; its id is its key. */
    public Field<?> getFieldByKey(String key) {
        Object spec = meta.getFields().get(key);
        if (spec == null) {
            return null;
        }
        JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof JSONObject ? options.getString("type") : spec.toString();
        if ("text".equals(type) || "localetext".equals(type)) {
            return new TextField(key, options.containsKey("maxLength") ? options.getIntValue("maxLength") : 255,
                    options.getIntValue("minLength"));
        }
        return new Field<>(key);
    }
}
