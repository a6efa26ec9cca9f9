/*
 * Drives the data distribution scheme form. It filters two pickers, opens a modal field chooser
 * for the filter entry rows and writes the chosen field back into the target row. It also derives
 * the schedule from the chosen interval, validates scheduling fields on save, and shows the
 * schedule panel only while the switch is on. Before data binding and after each successful save,
 * it loads the parameters of the scheme's event trigger into the params entry. The target row goes
 * out in the "$row" parameter and comes back in the return map, matched by the FILTER_COLUMN
 * action ID.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.ctsy.common.CTSYParam;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 数据分发控制逻辑
 */
public class CtsyDistributSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {

    private static final String ISC_DATA_ID = "iscdataid";

    private static final String MUL_TENANT_ID = "multenantid";

    private static final String TENANT_TYPE = "tenanttype";

    private static final String FILTER_ENTRIES = "filter_entries";

    private static final String FILTER_COLUMN = "filter_column";

    private static final String FILTER_LABEL = "filter_label";

    private static final String SOURCE_SCHEMA = "source_schema";

    private static final String SOURCE_SCHEMA_ID = "source_schema_id";

    private static final String INTERVAL = "interval";

    private static final String SCHEDULE = "schedule";

    private static final String VALIDATED_TIME = "validated_time";

    private static final String EXPIRED_TIME = "expired_time";

    private static final String SAVE = "save";

    private static final String SCHEDULE_SWITCH = "schedule_switch";

    private static final String SCHEDULE_PANEL = "schedule_panel";

    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";

    private static final String DIST_ID = "distid";

    private static final String TRIGGER_ID = "triggerid";

    /**
     * Only distribution trigger rows with this trigger_type are used to load parameters.
     */
    private static final String TRIGGER_TYPE_EVENT = "event";

    private static final String TARGET_SCHEMA_NUMBER = "target_schema.number";

    /**
     * Rows whose tenanttype equals this value are excluded from the tenant picker.
     */
    private static final String TENANT_TYPE_MASTER = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //字段过滤条件
        EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
        // Double-clicks on the filter grid reach cellDoubleClick, while the button on the
        // filter_column text field reaches click; both open the same chooser.
        filterEntries.addCellClickListener(this);

        TextEdit filterColumnEdit = this.getControl(FILTER_COLUMN);
        filterColumnEdit.addButtonClickListener(this);

        // 基础资料F7选择过滤
        BasedataEdit iscLink = this.getView().getControl(ISC_DATA_ID);
        iscLink.addBeforeF7SelectListener(this);
        BasedataEdit mulTenant = this.getView().getControl(MUL_TENANT_ID);
        mulTenant.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        DynamicObject distObject = this.getView().getModel().getDataEntity();
        if(distObject == null){
            return;
        }
        // Checks run only for the save operation with the schedule switch on. They stop at the
        // first failure, which shows a tip and cancels the save.
        if(SAVE.equalsIgnoreCase(operate.getOperateKey()) && distObject.getBoolean(SCHEDULE_SWITCH)){
            if(StringUtils.isEmpty(distObject.getString(INTERVAL))){
                this.getView().showTipNotification(ResManager.loadKDString("请选择执行频率。", "CtsyDistributSchemeFormPlugin_0", CTSYParam.SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            if(StringUtils.isEmpty(distObject.getString(SCHEDULE))){
                this.getView().showTipNotification(ResManager.loadKDString("请填写执行计划触发间隔。", "CtsyDistributSchemeFormPlugin_7", CTSYParam.SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            // Both dates are checked for emptiness first, so the getDate calls below have values
            // to compare.
            if(StringUtils.isEmpty(distObject.getString(VALIDATED_TIME)) || StringUtils.isEmpty(distObject.getString(EXPIRED_TIME))){
                this.getView().showTipNotification(ResManager.loadKDString("请填写启用时间和过期时间。", "CtsyDistributSchemeFormPlugin_1", CTSYParam.SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            if(distObject.getDate(EXPIRED_TIME).before(new Date())){
                this.getView().showTipNotification(ResManager.loadKDString("过期时间必须大于当前时间。", "CtsyDistributSchemeFormPlugin_2", CTSYParam.SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            // An expiry equal to the start time passes, because before is strict. Only an expiry
            // earlier than the start cancels the save, such as a start at 10:00 with an expiry at
            // 09:00.
            if(distObject.getDate(EXPIRED_TIME).before(distObject.getDate(VALIDATED_TIME))){
                this.getView().showTipNotification(ResManager.loadKDString("启用时间必须在过期时间之前。", "CtsyDistributSchemeFormPlugin_3", CTSYParam.SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        // Each call builds a new filter list; for any other property an empty list is set.
        List<QFilter> qFilters = new ArrayList<>(3);
        if(ISC_DATA_ID.equalsIgnoreCase(property)){
            DynamicObject dynamicObject = (DynamicObject)this.getView().getModel().getValue(CTSYParam.GROUP);
            if(dynamicObject == null){
                // Without a group the method returns before setCustomQFilters, so the scheme
                // picker gets no custom filter.
                return;
            }
            String entityId = dynamicObject.getString("number");
            // Offers only integration schemes whose target schema number matches the selected
            // group's number.
            qFilters.add(new QFilter(TARGET_SCHEMA_NUMBER, "=", entityId));
        }else if(MUL_TENANT_ID.equalsIgnoreCase(property)){
            qFilters.add(new QFilter(TENANT_TYPE, "!=", TENANT_TYPE_MASTER));
        }
        event.setCustomQFilters(qFilters);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if(fieldKey.equals(FILTER_COLUMN)){
            DynamicObject distObject = this.getView().getModel().getDataEntity();
            // A scheme must be chosen first, because the chooser is opened with the ID of that
            // scheme's source schema.
            if(null == distObject.get(ISC_DATA_ID)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "CtsyDistributSchemeFormPlugin_4", CTSYParam.SYSTEM_TYPE, new Object[0]));
                return;
            }
            DynamicObject iscObject = (DynamicObject)distObject.get(ISC_DATA_ID);
            if(null == iscObject){
                this.getView().showTipNotification(ResManager.loadKDString("数据集成方案异常。", "CtsyDistributSchemeFormPlugin_5", CTSYParam.SYSTEM_TYPE, new Object[0]));
                return;
            }

            // Only the source_schema field of the integration scheme is loaded; its ID becomes the
            // chooser's "id" parameter.
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), CTSYParam.ISC_DATA_COPY,
                    SOURCE_SCHEMA);

            // The clicked row index goes along as "$row", so closedCallBack can find which entry
            // row to fill.
            Map<String, Object> param = new HashMap<>(2);
            param.put("id", dataCopy.getLong(SOURCE_SCHEMA_ID));
            // 传递行
            param.put("$row", cellClickEvent.getRow());

            showForm(param);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(FILTER_COLUMN.equalsIgnoreCase(key)){
            DynamicObject distObject = this.getView().getModel().getDataEntity();
            if(null == distObject.get(ISC_DATA_ID)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据集成方案。", "CtsyDistributSchemeFormPlugin_4", CTSYParam.SYSTEM_TYPE, new Object[0]));
                return;
            }
            DynamicObject iscObject = (DynamicObject)distObject.get(ISC_DATA_ID);
            if(null == iscObject){
                this.getView().showTipNotification(ResManager.loadKDString("数据集成方案异常。", "CtsyDistributSchemeFormPlugin_5", CTSYParam.SYSTEM_TYPE, new Object[0]));
                return;
            }
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"), CTSYParam.ISC_DATA_COPY, SOURCE_SCHEMA);
            Map<String, Object> param = new HashMap<>(2);
            param.put("id", dataCopy.getLong(SOURCE_SCHEMA_ID));
            // 传递行
            EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
            // A button click carries no cell position, so the first selected grid row is used as
            // the target row.
            int[] rows = filterEntries.getSelectRows();
            param.put("$row", rows[0]);
            showForm(param);
        }
    }

    private void showForm(Map<String, Object> param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_meta_properties");
        showParameter.setCustomParams(param);
        showParameter.setCaption(ResManager.loadKDString("选择字段属性", "CtsyDistributSchemeFormPlugin_6", CTSYParam.SYSTEM_TYPE, new Object[0]));
        // closedCallBack tests this action ID to recognize the chooser's return.
        showParameter.setCloseCallBack(new CloseCallBack(this, FILTER_COLUMN));
        // Modal display blocks the scheme form until the chooser closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Only a Map returned under this action is handled; closing without one changes nothing.
        if(action.equals(FILTER_COLUMN) && data instanceof Map){
            Map<Object, Object> map = (Map<Object, Object>)data;
            Object rowValue = map.get("$row");
            if(null == rowValue){
                return;
            }
            // The row arrives as any object and is parsed from its string form, so both an Integer
            // 2 and the text "2" select the third entry row.
            int index = Integer.parseInt(rowValue.toString());
            DynamicObject row = this.getModel().getEntryRowEntity(FILTER_ENTRIES, index);
            row.set(FILTER_COLUMN, map.get("number"));
            row.set(FILTER_LABEL, map.get("name"));

            // The chosen field's number and name were set on the row entity directly, so the grid
            // is refreshed to show them.
            this.getView().updateView(FILTER_ENTRIES);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Changing the interval recomputes the schedule value, and toggling the switch shows or
        // hides the schedule panel.
        if(INTERVAL.equalsIgnoreCase(name)){
            String interval = this.getModel().getDataEntity().getString(INTERVAL);
            resetCronVal(interval);
        }
        if(SCHEDULE_SWITCH.equalsIgnoreCase(name)){
            showSchedulePanel();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, so the panel matches the switch value loaded with the record.
        showSchedulePanel();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Trigger parameters are loaded before binding, so the params entry shows them on first
        // display.
        setISCTriggerParams();
    }

    /**
     * 设定集成方案的触发器的参数
     */
    private void setISCTriggerParams(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A record not loaded from the database is skipped, since trigger rows are looked up by
        // its saved ID.
        boolean isAdd = !dataEntity.getDataEntityState().getFromDatabase();
        if(isAdd){
            return;
        }
        // Both the integration scheme and the tenant must be set; otherwise the entry keeps what
        // the model already holds.
        if(null == this.getModel().getValue(ISC_DATA_ID) || null == this.getModel().getValue(MUL_TENANT_ID)){
            return;
        }
        Long distributeId = dataEntity.getLong("id");
        QFilter[] qFilters = new QFilter[]{new QFilter(DIST_ID, "=", distributeId), new QFilter("trigger_type", "=", TRIGGER_TYPE_EVENT)};
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query(CTSYParam.CTSY_DIST_TRIGGER, TRIGGER_ID, qFilters);
        if(distTriggerCol.isEmpty()){
            return;
        }
        // Only the first matching event trigger is used, even if several rows match.
        DynamicObject distributeTrigger = distTriggerCol.get(0);
        Long triggerId = distributeTrigger.getLong(TRIGGER_ID);
        DynamicObject iscTrigger = BusinessDataServiceHelper.loadSingle(triggerId, CTSYParam.ISC_DATA_COPY_TRIGGER);
        // An empty parameter list on the trigger leaves the existing params entry untouched.
        DynamicObjectCollection iscParamsCol = iscTrigger.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        if(!iscParamsCol.isEmpty()){
            DynamicObjectCollection paramDoc = this.getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
            // The entry is cleared and refilled with one new row per trigger parameter. Each row
            // gets the parameter's name, label, data type and value by position.
            this.getModel().deleteEntryData(PARAMS_ENTRY_ENTITY);
            this.getModel().batchCreateNewEntryRow(PARAMS_ENTRY_ENTITY, iscParamsCol.size());
            for(int i=0;i<paramDoc.size();i++){
                DynamicObject paramObject = paramDoc.get(i);
                paramObject.set("params_name", iscParamsCol.get(i).getString("params_name"));
                paramObject.set("params_label", iscParamsCol.get(i).getString("params_label"));
                paramObject.set("params_data_type", iscParamsCol.get(i).getString("params_data_type"));
                paramObject.set("params_value", iscParamsCol.get(i).getString("params_value"));
            }
            // sendFormAction pushes the rebuilt entry to the client. Resetting the changed flag
            // keeps this load from counting as a user edit.
            this.getView().sendFormAction(this.getView());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 表达式的参数选择
     * @param interval
     */
    private void resetCronVal(String interval){
        // A null interval or "0" clears the schedule. Any other value is turned into the schedule
        // value by CtsyUtils.getCronVal.
        if(null == interval){
            this.getModel().setValue(SCHEDULE, null);
        }else if(!"0".equals(interval)){
            String scheduleVal = CtsyUtils.getCronVal(interval);
            this.getModel().setValue(SCHEDULE, scheduleVal);
        }else{
            this.getModel().setValue(SCHEDULE, null);
        }
    }

    private void showSchedulePanel(){
        boolean scheduleSwitch = this.getModel().getDataEntity().getBoolean(SCHEDULE_SWITCH);
        if(scheduleSwitch){
            this.getView().setVisible(true, SCHEDULE_PANEL);
        }else{
            this.getView().setVisible(false, SCHEDULE_PANEL);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save the record is in the database, so the trigger parameters can be
        // loaded. A failed save leaves the entry as it is.
        if(SAVE.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()){
            setISCTriggerParams();
        }

    }
}
