/*
 * Maintains a comma-separated field list in "ffieldname" for the entity chosen in "fentitynumber".
 * When the entity changes, defaults are filled in: number and name properties for base data, the
 * bill number for bills, and empty otherwise. Clicking the field's button opens a modal
 * "ide_listfieldid" picker, seeded with the entity id and current value and limited to text-like
 * field types. closedCallBack writes the picked values back. An entity must be chosen first,
 * because showForm reads its "dentityid".
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 全文检索索引设置 单据
 */
public class FullTextIndexPlugin extends AbstractFormPlugin implements ICloseCallBack {
    private static final String FFIELDNAME = "ffieldname";
    private static final String FENTITYNUMBER = "fentitynumber";
    private static final String IDE_LISTFIELDID = "ide_listfieldid";

    @Override
    public void registerListener(EventObject e) {
        // 为字段绑定监听.
        TextEdit fieldnameedit = this.getControl(FFIELDNAME);
        // Registers this plugin for the text field's button clicks, which arrive in click().
        fieldnameedit.addButtonClickListener(this);
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Matches the control key case-insensitively; clicks on other controls are ignored.
        if (FFIELDNAME.equalsIgnoreCase(key.toLowerCase())) {
            // showForm casts the entity value and reads its "dentityid", so with no entity chosen
            // a message is shown and the picker is not opened.
            if (getModel().getValue(FENTITYNUMBER) == null) {
                this.getView()
                    .showMessage(ResManager.loadKDString("请先选择实体对象", "FullTextIndexPlugin_0", "bos-base-formplugin"));
                return;
            } else {
                showForm();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (args.getProperty().getName().equalsIgnoreCase(FENTITYNUMBER)) {
            // Clearing the entity leaves the current field list unchanged.
            if (getModel().getValue(FENTITYNUMBER) == null) {
                return;
            }
            // Looks up the entity metadata by the chosen record's "dentityid"; the returned
            // subtype decides which default fields are written.
            MainEntityType mainEntityType = EntityMetadataCache
                .getDataEntityTypeById(((DynamicObject)getModel().getValue(FENTITYNUMBER)).getString("dentityid"));
            if (mainEntityType instanceof BasedataEntityType) {
                changeIsBaseData(mainEntityType);
            } else if (mainEntityType instanceof BillEntityType) {
                changeIsBill(mainEntityType);
            } else {
                // Entity types that are neither base data nor bills get an empty field list.
                getModel().setValue(FFIELDNAME, "");
            }
        }
    }

    private void changeIsBill(MainEntityType mainEntityType) {
        BillEntityType billEntityType = (BillEntityType)mainEntityType;
        // 存在单据编号时默认选中单据编号，否则不设置默认值，由用户手动选择。
        if (StringUtils.isNotEmpty(billEntityType.getBillNo())) {
            getModel().setValue(FFIELDNAME, billEntityType.getBillNo());
        } else {
            getModel().setValue(FFIELDNAME, "");
        }
    }

    private void changeIsBaseData(MainEntityType mainEntityType) {
        // Only non-empty properties are included; for example, number property "number" and name
        // property "name" give "number,name".
        List<String> fieldList = new ArrayList<String>();
        BasedataEntityType basedataEntityType = (BasedataEntityType)mainEntityType;
        if (StringUtils.isNotEmpty(basedataEntityType.getNumberProperty())) {
            fieldList.add(basedataEntityType.getNumberProperty());
        }
        if (StringUtils.isNotEmpty(basedataEntityType.getNameProperty())) {
            fieldList.add(basedataEntityType.getNameProperty());
        }
        getModel().setValue(FFIELDNAME, StringUtils.join(fieldList.toArray(), ','));
    }

    private void showForm() {
        DynamicObject entityObject = (DynamicObject)getModel().getValue(FENTITYNUMBER);
        String entityId = entityObject.getString("dentityid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_LISTFIELDID);
        parameter.setCaption(ResManager.loadKDString("选择索引字段", "FullTextIndexPlugin_1", "bos-base-formplugin"));

        // Shown modally; the CloseCallBack tagged with IDE_LISTFIELDID routes the picker's result
        // back to closedCallBack below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, IDE_LISTFIELDID);
        parameter.setCloseCallBack(closeCallBack);
        // 传入实体标识Id
        parameter.setCustomParam("entityId", entityId);
        // Multiple selection is requested, and the current comma-separated value is passed along
        // as "checkedFields".
        parameter.setCustomParam("isMulti", Boolean.TRUE);
        parameter.setCustomParam("isNeedSeq", Boolean.FALSE);
        parameter.setCustomParam("isNeedBaseData", Boolean.FALSE);
        parameter.setCustomParam("checkedFields", getModel().getValue(FFIELDNAME));
        // 设置过滤字段类型
        List<String> fieldTypes = new ArrayList<String>();
        fieldTypes.add("text");
        fieldTypes.add("localetext");
        fieldTypes.add("textarea");
        parameter.setCustomParam("fieldTypes", fieldTypes);
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (IDE_LISTFIELDID.equals(e.getActionId())) {
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>)e.getReturnData();
            // A null result leaves the stored field list unchanged.
            if (fieldList == null) {
                return;
            }
            // The "value" of every returned entry is stored, joined with commas as in
            // changeIsBaseData. An empty choice clears the fields.
            List<Object> values = new ArrayList<Object>();
            for (Map<String, Object> field : fieldList) {
                values.add(field.get("value"));
            }
            getModel().setValue(FFIELDNAME, StringUtils.join(values.toArray(), ','));
        }
    }
}
