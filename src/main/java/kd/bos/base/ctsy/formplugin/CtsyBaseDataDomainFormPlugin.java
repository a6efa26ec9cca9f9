/*
 * Restricts the base-data picker to BaseFormModel entities. When a pick is made, it rejects one
 * whose number already exists as a ctsy_domain record, and otherwise copies the pick's name and
 * number into the form. registerListener must attach the F7 listener, or beforeF7Select is never
 * called to filter the list.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.ctsy.common.CTSYParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 基础资料平台域平台插件
 */
public class CtsyBaseDataDomainFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BASE_DATA_FIELD = "basedataid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseData = this.getView().getControl(BASE_DATA_FIELD);
        baseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        if(BASE_DATA_FIELD.equalsIgnoreCase(property)){
            List<QFilter> qFilters = new ArrayList<>(2);
            // The filter list is handed to the picker, so it offers only entities whose model type
            // is BaseFormModel.
            qFilters.add(new QFilter("modeltype", "in", "BaseFormModel"));
            event.setCustomQFilters(qFilters);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty pro = e.getProperty();
        if(BASE_DATA_FIELD.equalsIgnoreCase(pro.getName())){
            DynamicObject object = (DynamicObject)this.getModel().getValue(BASE_DATA_FIELD);
            // Clearing the field yields null, which ends handling with no duplicate check and no
            // copying.
            if(object == null){
                return;
            }
            String number = object.getString("number");
            //数据重复校验
            QFilter[] filters = new QFilter[]{new QFilter("number", "=", number)};
            // Any ctsy_domain row with the same number counts as a duplicate, whatever its name.
            Map<Object, DynamicObject> sameNumberDomains = BusinessDataServiceHelper.loadFromCache("ctsy_domain", "id,name", filters);
            if(!CollectionUtils.isEmpty(sameNumberDomains)){
                // The exception stops the method before the name and number are copied, so those
                // two fields are not overwritten by a duplicate pick.
                throw new KDBizException(ResManager.loadKDString("基础资料已存在，请选择其他基础资料。", "CtsyBaseDataDomainFormPlugin_0", CTSYParam.SYSTEM_TYPE, new Object[0]));
            }
            this.getModel().setValue("name", object.getString("name"));
            this.getModel().setValue("number", object.getString("number"));
        }
    }
}
