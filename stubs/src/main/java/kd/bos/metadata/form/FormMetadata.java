// Stand-in for the host platform: a form's runtime layout metadata (its field items), from its metadata file.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormMeta;

public class FormMetadata {

    private final FormMeta meta;

    public FormMetadata(FormMeta meta) {
        this.meta = meta;
    }

    /** The layout item of a field id, with the field's "lock" setting, or null. */
    public ControlAp<?> getItem(String id) {
        Object spec = meta.getFields().get(id);
        if (spec == null) {
            return null;
        }
        return new ControlAp<>(spec instanceof JSONObject ? ((JSONObject) spec).getString("lock") : null);
    }
}
