// Stand-in for the host platform's field picker (form ide_listfieldid): lists the fields of the entity "entityId"
// whose types are in "fieldTypes", ticks those in "checkedFields" (comma separated); OK (btnok) returns the ticked
// field keys, comma separated, as the "value" of one entry, and closes.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FieldPickerPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "fieldentry";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Object> types = parameter.getCustomParam("fieldTypes");
        String checked = parameter.getCustomParam("checkedFields");
        List<String> checkedKeys = checked == null ? Collections.<String>emptyList() : Arrays.asList(checked.split(","));
        getModel().beginInit();
        for (DynamicProperty p : MetaRepo.entityType(parameter.getCustomParam("entityId")).getDynamicProperties()) {
            if (types == null || types.contains(p.getFieldType())) {
                int row = getModel().createNewEntryRow(ENTRY);
                getModel().setValue("fieldkey", p.getName(), row);
                getModel().setValue("fieldname", p.getDisplayName().getLocaleValue(), row);
                getModel().setValue("checked", checkedKeys.contains(p.getName()), row);
            }
        }
        getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("checked")) {
                keys.add(row.getString("fieldkey"));
            }
        }
        Map<String, Object> choice = new HashMap<>(1);
        choice.put("value", String.join(",", keys));
        getView().returnDataToParent(Collections.singletonList(choice));
        getView().close();
    }
}
