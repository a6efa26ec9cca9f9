/*
 * Drives the base-data version configuration form. Before the base-data picker opens, it limits
 * the list to qualifying entities that are not yet configured. After a pick, it copies the app id,
 * number and name into the form. On a record that has already been saved, it locks the base-data
 * field and hides the save button.
 */
package kd.bos.base.bdversion;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description : 基础资料版本配置页面插件
 */
public class BdVersionConfigFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Control and field keys used when registering listeners and setting values on the form.
     */
    private static final String FIELD_BASEDATAID = "basedataid";
    private static final String FIELD_BIZAPPID = "bizappid";
    private static final String BTN_SAVE = "btnsave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are attached to the base-data field only, and each handler checks the
        // source key again.
        BasedataEdit fieldEdit = getView().getControl(FIELD_BASEDATAID);
        fieldEdit.addAfterF7SelectListener(this);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A positive id means the record has been saved, so its base data can no longer be changed
        // and the save button is hidden.
        if (getModel().getDataEntity().getLong("id") > 0) {
            getView().setEnable(Boolean.FALSE,FIELD_BASEDATAID);
            getView().setVisible(Boolean.FALSE,BTN_SAVE);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        BasedataEdit fieldEdit = (BasedataEdit) event.getSource();
        String fieldNumber = fieldEdit.getKey();
        if (StringUtils.equals(FIELD_BASEDATAID, fieldNumber)) {
            // The value is read back from the model; it is null when nothing is selected, and the
            // form is then left unchanged.
            DynamicObject bizObj = getModel().getDataEntity().getDynamicObject(FIELD_BASEDATAID);
            if (bizObj == null) {
                return;
            }
            String appId = bizObj.getString("bizappid.id");
            getModel().setValue(FIELD_BIZAPPID, appId);
            getModel().setValue("number", bizObj.get("number"));
            getModel().setValue("name", bizObj.get("name"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit fieldEdit = (BasedataEdit) event.getSource();
        String fieldNumber = fieldEdit.getKey();
        if (!StringUtils.equals(FIELD_BASEDATAID, fieldNumber)) {
            return;
        }
        // 查询已经配置过的基础资料对象
        Set<String> excludeNumberSet = DB.query(DBRoute.basedata,
                "select fbasedataid from t_bd_versioncfg", null, rs -> {
                    Set<String> set = new HashSet<>(16);
                    while (rs.next()) {
                        set.add(rs.getString("fbasedataid"));
                    }

                    return set;
                });
        // Keeps entity designs that are not templates, that belong to an app with deploy status
        // '2', and that are of the BaseFormModel model type with type '0' and the given
        // inherit-path fragment.
        String sql = "select a.fnumber from t_meta_entitydesign a  "
                + "left join t_meta_bizapp  app on a.Fbizappid =app.fid  " + "where  a.fistemplate = '0'  "
                + "and app.FDEPLOYSTATUS ='2'  " + "and a.fmodeltype = 'BaseFormModel'  " + "and a.ftype = '0'  "
                + "and a.finheritpath like '%1942c188000065ac%'";
        Set<String> numberSet = DB.query(DBRoute.meta, sql, null, rs -> {
            Set<String> numbers = new HashSet<>(16);
            while (rs.next()) {
                String entityNumber = rs.getString("fnumber");
                if (!excludeNumberSet.contains(entityNumber)) {
                    numbers.add(entityNumber);
                }
            }
            return numbers;
        });
        QFilter filter = new QFilter("number", "in", numberSet);
        // Besides the number list, the picker only shows entities whose name-version support is
        // switched on.
        filter.and(new QFilter("enablenameversion", "=", true));
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }
}
