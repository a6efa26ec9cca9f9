// Stand-in for the integration service's field picker (form isc_meta_properties): lists the properties of the
// integration object given as custom parameter "id"; OK returns the selected one (number, name) with the
// caller's "$row" and closes.
package kd.bos.host;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IscMetaPropertiesPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("id"),
                "isc_metadata_schema");
        for (DynamicObject property : schema.getDynamicObjectCollection("prop_entryentity")) {
            DynamicObject row = getModel().getEntryEntity(ENTRY).addNew();
            row.set("prop_name", property.getString("prop_name"));
            row.set("prop_label", property.getString("prop_label"));
        }
    }

    @Override
    public void click(EventObject evt) {
        int[] rows = this.<EntryGrid>getControl(ENTRY).getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择字段。", "IscMetaPropertiesPlugin_0", "isc"));
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity(ENTRY, rows[0]);
        Map<String, Object> data = new HashMap<>();
        data.put("$row", getView().getFormShowParameter().getCustomParam("$row"));
        data.put("number", row.getString("prop_name"));
        data.put("name", row.getString("prop_label"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
