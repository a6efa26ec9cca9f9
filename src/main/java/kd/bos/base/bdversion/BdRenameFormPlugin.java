/*
 * Drives the rename dialog for one base-data record whose entity supports name versioning. On
 * creation it checks the entity and record parameters, loads the record, fills number, old and new
 * name and possibly a pending start date, applies the name field's length limits and the user's
 * date mask, and may lock the form. Clicking OK first asks for confirmation while an earlier
 * rename is still pending, and a Yes answer runs the save operation itself; that save receives the
 * caller's nameVersionCustomOptionVariables. After saving, id, number, new and old name go back to
 * the parent, and closing the form releases the record's "modify" mutex.
 */
package kd.bos.base.bdversion;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 基础资料改名功能表单插件
 *
 */
public class BdRenameFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BdRenameFormPlugin.class);
    /**
     * Callback id that ties the overwrite confirmation raised in cancelForCoverConfirm to its
     * handling in confirmCallBack.
     */
    private static final String CONFIRM_CALLBACK_FOR_COVER = "confirmCallBackForCover";

    @Override
    public void registerListener(EventObject e) {
        // Registers btnok so that beforeClick can intercept it.
        addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        log.debug("基础资料改名表单参数：" + formShowParameter.getCustomParams());
        Object baseDataEntityId = formShowParameter.getCustomParam("basedataentityid");
        if (StringUtils.isBlank(baseDataEntityId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请设置基础资料实体的标识。",
                            "BdRenameFormPlugin_2", "bos-base-formplugin"));
            return;
        }
        // The record id is read through BdVersionUtils.getBaseDataParameter here, while
        // releaseMutexLock reads the basedataid custom parameter directly.
        Object baseDataId = BdVersionUtils.getBaseDataParameter(getView());
        if (StringUtils.isBlank(baseDataId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请设置基础资料的主键。",
                            "BdRenameFormPlugin_3", "bos-base-formplugin"));
            return;
        }

        // Any failure up to this point leaves the model empty and skips the locking steps, so the
        // form shows only the error.
        DynamicObject baseDataEntity = BusinessDataServiceHelper.loadSingleFromCache(baseDataId, baseDataEntityId.toString());
        if (baseDataEntity == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("基础资料已不存在，请刷新重试。",
                            "BdRenameFormPlugin_1", "bos-base-formplugin"));
            return;
        }
        DynamicObjectType dynamicObjectType = baseDataEntity.getDynamicObjectType();
        DynamicProperty nameVersionEntry = dynamicObjectType.getProperty("name$version");
        if (nameVersionEntry == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("基础资料元数据未启用“支持名称版本化”的配置。",
                            "BdRenameFormPlugin_0", "bos-base-formplugin"));
            return;
        }

        // A blank name field key stops the form, since both name controls are filled from that
        // field.
        String nameFieldId = BdVersionUtils.getNameFieldId(baseDataEntity);
        if (StringUtils.isBlank(nameFieldId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("基础资料未设置“名称字段”。",
                            "BdRenameFormPlugin_4", "bos-base-formplugin"));
            return;
        }

        // Parameters reach the model only after every check passes; afterDoOperation later reads
        // basedataid from the model, not from the parameters.
        getModel().setValue("basedataentityid", baseDataEntityId);
        getModel().setValue("basedataid", baseDataId);

        // The number field is optional; without one the number value stays empty.
        String numberFieldId = BdVersionUtils.getNumberFieldId(baseDataEntity);
        if (StringUtils.isNotBlank(numberFieldId)) {
            // 设置基础资料编码
            getModel().setValue("number", baseDataEntity.get(numberFieldId));
        }

        // 设置基础资料名称
        Object name = baseDataEntity.get(nameFieldId);
        // oldname and name start equal; the user edits name, and both values are returned to the
        // parent after a save.
        getModel().setValue("oldname", name);
        getModel().setValue("name", name);

        // 设置生效日期字段的日期格式
        formatDate("startdate");

        // 设置同步改名前的版本化字段的最大生效开始日期
        DynamicObjectCollection historyObjCol = baseDataEntity.getDynamicObjectCollection("name$version");
        Date maxStartDate = null;
        // Finds the latest start date among enabled history rows; disabled rows are skipped. E.g.
        // enabled rows starting on days 3 and 7 plus a disabled row on day 9 give day 7.
        for (DynamicObject historyObj : historyObjCol) {
            if (!historyObj.getBoolean("name$version$enable")) {
                continue;
            }
            Date startDate = historyObj.getDate("name$version$startdate");
            if (maxStartDate != null && maxStartDate.compareTo(startDate) >= 0) {
                continue;
            }
            maxStartDate = startDate;
        }
        // Only a start date later than now, meaning a rename not yet in effect, is pre-filled;
        // otherwise oldstartdate stays empty and cancelForCoverConfirm will not ask for
        // confirmation.
        if (maxStartDate != null && maxStartDate.compareTo(new Date()) > 0) {
            getModel().setValue("startdate", maxStartDate);
            getModel().setValue("oldstartdate", maxStartDate);

        }

        // May be null when no entity object row matches; both methods called below then skip their
        // metadata-based steps.
        EntityMetadata entityMetadata = getEntityMetadata(dynamicObjectType.getName());
        updateNameEditFieldProp(entityMetadata, nameFieldId);

        lockNameEditField(baseDataEntity, dynamicObjectType, entityMetadata, nameFieldId);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Cancelling the click stops the button's normal action while the confirmation is
            // open; the save then runs only from confirmCallBack.
            evt.setCancel(cancelForCoverConfirm());
        }
    }

    /**
     * Returns true after opening a Yes/No confirmation when oldstartdate lies after
     * BdVersionUtils.getToday(); e.g. a pending start date tomorrow blocks the click, while an
     * empty one lets it proceed.
     */
    private boolean cancelForCoverConfirm() {
        Date oldStartDate = getModel().getDataEntity().getDate("oldstartdate");
        if(oldStartDate != null && oldStartDate.compareTo(BdVersionUtils.getToday()) > 0){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CALLBACK_FOR_COVER,this);
            getView().showConfirm(
                    ResManager.loadKDString("前一次改名未生效。确认覆盖？", "BdRenameFormPlugin_10", "bos-base-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing operation keyed save gets the option variables, passed on as the same
        // raw JSON string that lockNameEditFieldByParam parses.
        if(args.getSource() instanceof Donothing) {
            Donothing saveOp = (Donothing) args.getSource();
            if ("save".equals(saveOp.getOperateKey())) {
                String nameVersionOptionVariables = getView().getFormShowParameter().getCustomParam("nameVersionCustomOptionVariables");
                saveOp.getOption().setVariableValue("nameVersionCustomOptionVariables", nameVersionOptionVariables);
            }
        }
    }

	public void confirmCallBack(MessageBoxClosedEvent event) {
		if (CONFIRM_CALLBACK_FOR_COVER.equals(event.getCallBackId())) {
			// Yes invokes save directly rather than through btnok, so beforeClick does not ask
			// again; any other answer leaves the form open and unsaved.
			if (event.getResult() == MessageBoxResult.Yes) {
                getView().invokeOperation("save");
			}
		}
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		if ("save".equals(eventArgs.getOperateKey())) {
			// Every value is read as a string from the model, including the record id stored from
			// the parameters.
			Map<String, Object> result = new HashMap<>(4);
			DynamicObject dataEntity = getModel().getDataEntity();
			result.put("id", dataEntity.getString("basedataid"));
			result.put("number", dataEntity.getString("number"));
			result.put("name", dataEntity.getString("name"));
			result.put("oldName", dataEntity.getString("oldname"));
			getView().returnDataToParent(result);
		}
	}

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, saved or not, so the mutex is released even when the rename is
        // abandoned.
        releaseMutexLock();
    }

    /**
     * 格式化日期属性。
     *
     * @param dateProp 日期属性标识
     */
    private void formatDate(String dateProp) {
        // 获取系统日期格式
        String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
        // 动态设置date类型字段的日期格式
        if (StringUtils.isNotBlank(dateFormat)) {
            // The mask is applied only when the user has a non-blank date format; otherwise the
            // control keeps its own format.
            Map<String, Object> format = new HashMap<>(4);
            format.put("mask", dateFormat);
            // 控件元数据属性值
            Map<String, Object> itemMap = new HashMap<>(4);
            itemMap.put("item", format);
            getView().updateControlMetadata(dateProp, itemMap);
        }
    }

    /**
     * 获取指定实体的元数据。
     */
    private EntityMetadata getEntityMetadata(String entityNumber) {
        // Looks up the entity object row by number to get dentityid, then reads the runtime entity
        // metadata with that id; returns null when no row matches.
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        QFilter[] filters = new QFilter[] { numberFilter };
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                "dentityid", filters);
        if (entityObject == null) {
            return null;
        }
        String id = entityObject.getString("dentityid");
        return (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
    }

    /**
     * 根据名称字段的元数据更新名称页面字段（名称和旧名称）的属性。
     */
    private void updateNameEditFieldProp(EntityMetadata entityMetadata, String nameFieldId) {
        if (entityMetadata == null) {
            return;
        }

        Field<?> nameField = entityMetadata.getFieldByKey(nameFieldId);
        // Only a text name field supplies length limits; other field types leave both controls
        // unchanged.
        if (!(nameField instanceof TextField)) {
            return;
        }
        TextField nameTextField = (TextField) nameField;

        Map<String, Object> namePropMap = new HashMap<>(2);
        namePropMap.put("maxlength", nameTextField.getMaxLength());
        namePropMap.put("minlength", nameTextField.getMinLength());
        // 控件元数据属性值
        Map<String, Object> itemMap = new HashMap<>(1);
        itemMap.put("item", namePropMap);
        getView().updateControlMetadata("name", itemMap);

        // 名称最大长度超过 1024 时，同步更新“旧名称”字段的属性
        int oldNameMaxLength = 1024;
        // For example a maximum length of 2000 updates both controls, while 1024 or less updates
        // only name.
        if (nameTextField.getMaxLength() > oldNameMaxLength) {
            getView().updateControlMetadata("oldname", itemMap);
        }
    }

    /** 根据“名称”字段的配置，锁定界面上的“名称”编辑字段。 */
    private void lockNameEditField(DynamicObject baseDataEntity, DynamicObjectType dynamicObjectType,
            EntityMetadata entityMetadata, String nameFieldId) {
        // A lock from the parameters takes precedence and skips the status check; when the
        // parameters do not lock, the status-based check still runs.
        boolean isLock = lockNameEditFieldByParam();
        if (isLock) {
            return;
        }

        lockNameEditFieldByStatus(baseDataEntity, dynamicObjectType, entityMetadata, nameFieldId);
    }

    /** 根据传参数，锁定界面上的“名称”编辑字段。 */
    private boolean lockNameEditFieldByParam() {
        String nameVersionOptionVariables = getView().getFormShowParameter().getCustomParam("nameVersionCustomOptionVariables");
        if (StringUtils.isBlank(nameVersionOptionVariables)) {
            return false;
        }

        // The parameter is JSON read into a map; Boolean.parseBoolean yields true only for "true"
        // in any letter case, so any other value leaves the field unlocked here.
        Map<String, String> optionVariableMap = SerializationUtils.fromJsonString(nameVersionOptionVariables, Map.class);
        String lockNameHistoryField = optionVariableMap.get("lockNameHistoryField");
        if (StringUtils.isBlank(lockNameHistoryField)) {
            return false;
        }
        boolean lock = Boolean.parseBoolean(lockNameHistoryField);
        if (lock) {
            String lockTips = ResManager.loadKDString("“名称”字段设置了锁定不允许修改。", "BdRenameFormPlugin_5", "bos-base-formplugin");
            lockNameEditField(lockTips);
        }
        return lock;
    }

    /** 根据单据状态，锁定界面上的“名称”编辑字段。 */
    private boolean lockNameEditFieldByStatus(DynamicObject baseDataEntity, DynamicObjectType dynamicObjectType,
            EntityMetadata entityMetadata, String nameFieldId) {
        // Only base-data entity types with readable metadata are checked; anything else is never
        // locked by status.
        if (entityMetadata == null || !(dynamicObjectType instanceof BasedataEntityType)) {
            return false;
        }

        Field<?> nameField = entityMetadata.getFieldByKey(nameFieldId);
        if (nameField == null) {
            return false;
        }

        BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObjectType;
        String billStatus = basedataEntityType.getBillStatus();
        // Falls back to a property named status when the entity type declares no status property.
        if (StringUtils.isBlank(billStatus)) {
            billStatus = "status";
        }
        // 基础资料没有单据状态时，不需要判断是否锁定
        if (basedataEntityType.getProperty(billStatus) == null) {
            return false;
        }
        String status = baseDataEntity.getString(billStatus);
        if (StringUtils.isBlank(status)) {
            return false;
        }

        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(entityMetadata.getId(), MetaCategory.Form);
        if (formMetadata == null) {
            return false;
        }
        // Looks up the name field's layout item in the form metadata by field id; its lock setting
        // lists the states that lock it.
        ControlAp<?> nameItem = formMetadata.getItem(nameField.getId());
        if (nameItem == null) {
            return false;
        }
        String lock = nameItem.getLock();
        if (StringUtils.isBlank(lock)) {
            return false;
        }
        // 布局设置-锁定: 名称 new,edit,submit,audit
        String[] lockArr = lock.split(",");
        String lockTips = null;
        // The first matching action wins: new or edit locks whatever the status, submit locks only
        // when status is B and audit only when it is C, ignoring case. E.g. "submit,audit" with
        // status C locks with the audit tip, and with status A it does not lock.
        for (String action : lockArr) {
            if ("new".equals(action)) {
                // "新增" lock=new
                lockTips = ResManager.loadKDString("“名称”字段设置了“新增”状态时锁定不允许修改。", "BdRenameFormPlugin_6", "bos-base-formplugin");
                break;
            }
            if ("edit".equals(action)) {
                // "修改" lock=edit
                lockTips = ResManager.loadKDString("“名称”字段设置了“修改”状态时锁定不允许修改。", "BdRenameFormPlugin_7", "bos-base-formplugin");
                break;
            }
            if ("submit".equals(action)) {
                // "提交" lock=submit
                if ("B".equalsIgnoreCase(status)) {
                    lockTips = ResManager.loadKDString("“名称”字段设置了“提交”状态时锁定不允许修改。", "BdRenameFormPlugin_8", "bos-base-formplugin");
                    break;
                }
            } else if ("audit".equals(action)) {
                // "审核" lock=audit
                if ("C".equalsIgnoreCase(status)) {
                    lockTips = ResManager.loadKDString("“名称”字段设置了“已审核”状态时锁定不允许修改。", "BdRenameFormPlugin_9", "bos-base-formplugin");
                    break;
                }
            }
        }
        // A null tip, when no action matched, leaves the form editable and returns false.
        return lockNameEditField(lockTips);
    }

    /**
     * 锁定界面上的“名称”编辑字段。
     * @param lockTips 锁定说明；等于 {@code null} 表示不锁定。
     * @return 返回是否已锁定，可作为方法返回结果。
     */
    private boolean lockNameEditField(String lockTips) {
        if (lockTips == null) {
            return false;
        }

        ((Label) getControl("tipslabel")).setText(lockTips);
        // 锁定界面
        getView().setEnable(false, new String[] {"contentpanel"});
        getView().setVisible(false, new String[] {"btnok"});
        return true;
    }

    /**
     * 释放改名互斥的互斥锁
     */
    private void releaseMutexLock() {
        Object baseDataEntityId = getView().getFormShowParameter().getCustomParam("basedataentityid");
        // Both the entity id and the record id must be present; the mutex is keyed by entity id,
        // the "modify" action and the record id.
        if (StringUtils.isBlank(baseDataEntityId)) {
            return;
        }
        Object baseDataId = getView().getFormShowParameter().getCustomParam("basedataid");
        if (StringUtils.isBlank(baseDataId)) {
            return;
        }
        MutexHelper.release(baseDataEntityId.toString(), "modify", baseDataId.toString());
    }
}
