/*
 * Drives the tenant edit form. The accounts button fills the account-number combo from the
 * tenant's address and port, and picking an account copies its value into the account id. The
 * tenant type decides whether the test-connection button shows. The test-connection operation
 * finds an ISC database link, calls the remote testConnection service and saves the tenant with
 * state S or F. Before each save in this class the secret fields are encoded on the record, and
 * they are decoded back into the model after it and on load, with the changed flag cleared each
 * time so a freshly loaded or saved form may run the test.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @className CtsyTenantFormPlugin
 * @description 租户信息编辑界面插件，负责界面组装和交互，并根据需要进行远程调用
 */
public class CtsyTenantFormPlugin extends AbstractFormPlugin {

    private static final String ISC_LINK_ID = "isclinkid";
    private static final String TENANT_TYPE = "tenanttype";
    //按钮事件
    private static final String TEST_CONNECTION = "testconnection";
    private static final String BAR_ACCOUNTS = "bar_accounts";
    //状态
    private static final String STATE = "state";

    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String SAVE = "save";

    private static final String APP_SECRET = "appsecret";
    /**
     * Field key that CtsyUtils.getCipherKey returns, read once when the class loads; it is then
     * used like APP_SECRET as a property name on the tenant record and the model.
     */
    private static final String USER_PWD = CtsyUtils.getCipherKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the button's click listener is what routes bar_accounts
        // clicks into beforeClick.
        Button button = this.getControl(BAR_ACCOUNTS);
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        if (BAR_ACCOUNTS.equalsIgnoreCase(key)) {
            DynamicObject tenantObject = this.getView().getModel().getDataEntity();
            String serverIp = tenantObject.getString(SERVER_IP);
            String serverPort = tenantObject.getString(SERVER_PORT);

            // Both address and port must be filled before the remote account lookup; the address
            // is checked first, and a missing value cancels the click with a tip.
            if (StringUtils.isEmpty(serverIp)) {
                getView().showTipNotification(ResManager.loadKDString("请填写访问地址。", "CtsyTenantFormPlugin_4", "bos-base-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (StringUtils.isEmpty(serverPort)) {
                getView().showTipNotification(ResManager.loadKDString("请填写访问端口。", "CtsyTenantFormPlugin_5", "bos-base-formplugin"));
                evt.setCancel(true);
                return;
            }

            //从云数据中心获取数据中心账套列表
            ComboEdit dbCombo = getView().getControl(ACCOUNT_NUMBER);
            ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
            // The combo items are replaced before the empty check, so a failed lookup leaves the
            // combo with no choices as well as cancelling the click.
            dbCombo.setComboItems(items);
            if (CollectionUtils.isEmpty(items)) {
                this.getView().showTipNotification(ResManager.loadKDString("获取租户数据中心异常。", "CtsyTenantFormPlugin_6", "bos-base-formplugin"));
                evt.setCancel(true);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("租户数据中心获取成功。", "CtsyTenantFormPlugin_7", "bos-base-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //设置账套id的值
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (ACCOUNT_NUMBER.equalsIgnoreCase(name)) {
            IDataModel model = this.getModel();
            String selectText = (String) model.getValue(ACCOUNT_NUMBER);
            // The selected combo value is copied into accountid, which is why initDataAccount
            // later selects the combo by the stored accountid.
            this.getModel().setValue(ACCOUNT_ID, selectText);
        } else if (TENANT_TYPE.equalsIgnoreCase(name)) {
            DynamicObject tenantObject = this.getView().getModel().getDataEntity();
            String tenantType = tenantObject.getString(TENANT_TYPE);
            // Only tenant type "0" hides the test button; null or any other value shows it, the
            // same rule as showTestConnectionBut.
            if (!"0".equals(tenantType)) {
                this.getView().setVisible(true, TEST_CONNECTION);
                return;
            }
            this.getView().setVisible(false, TEST_CONNECTION);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        if (tenantObject == null) {
            return;
        }
        if (TEST_CONNECTION.equalsIgnoreCase(operate.getOperateKey())) {
            // Unsaved edits cancel the test because testConnection saves the data entity and reads
            // the link by the stored id, so pending changes would be saved or ignored without the
            // user's save.
            if (this.getModel().getDataChanged()) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("请先保存租户配置。", "CtsyTenantFormPlugin_8", "bos-base-formplugin"));
                this.getView().showTipNotification(ResManager.loadKDString("请先保存租户配置。", "CtsyTenantFormPlugin_8", "bos-base-formplugin"));
                return;
            }
            //租户所属的ISC数据源
            String iscLinkId = StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID))
                    || 0L == tenantObject.getLong(ISC_LINK_ID)
                    ? tenantObject.getString(ACCOUNT_ID) : tenantObject.getString(ISC_LINK_ID);
            if (StringUtils.isEmpty(iscLinkId)) {
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源不存在，请先保存。", "CtsyTenantFormPlugin_3", "bos-base-formplugin"));
                args.setCancel(true);
                return;
            }
            //加载数据源连接
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
            Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(new Object[]{iscLinkId}, dataEntityType);
            if (CollectionUtils.isEmpty(resultMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantFormPlugin_0", "bos-base-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject linkObj = null;
            // Uses the first non-null link in the loaded map; a map holding only null values is
            // treated like an empty one.
            for (Map.Entry<Object, DynamicObject> entry : resultMap.entrySet()) {
                DynamicObject obj = entry.getValue();
                if (null != obj) {
                    linkObj = obj;
                    break;
                }
            }
            if (null == linkObj) {
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantFormPlugin_0", "bos-base-formplugin"));
                args.setCancel(true);
                return;
            }
            // The test itself runs inside beforeDoOperation, so afterDoOperation sees the
            // operation's result only after the state has been saved here.
            this.testConnection(tenantObject, linkObj);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        if (tenantObject == null) {
            return;
        }
        if (SAVE.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // After a successful save the button visibility is refreshed, the secret fields are
            // decoded back into the model, and the changed flag is cleared so the test is not
            // blocked.
            this.showTestConnectionBut();
            this.decode3thAppSecretAndUserPwd();
            this.getModel().setDataChanged(false);
        } else if (TEST_CONNECTION.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            //保存3thAppSecret，userpwd
            this.encode3thAppSecretAndUserPwd(tenantObject);
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            this.decode3thAppSecretAndUserPwd();
            this.getModel().setDataChanged(false);
        }
    }

    private void testConnection(DynamicObject tenantObject, DynamicObject linkObject) {
        //状态
        tenantObject.set(STATE, "F");
        try {
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "testConnection", new Object[]{linkObject.getString("number")});
            if (CollectionUtils.isEmpty(resultMap)) {
                // Returns with no message, but the finally block still encodes, saves and decodes.
                return;
            }
            // The flag goes through String.valueOf, so Boolean true or the text "true" in any case
            // pass, while a missing key becomes "null" and counts as failure.
            if (Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                tenantObject.set(STATE, "S");
                this.getView().showSuccessNotification(ResManager.loadKDString("连接测试成功。", "CtsyTenantFormPlugin_1", "bos-base-formplugin"));
            } else {
                this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantFormPlugin_2", "bos-base-formplugin"), String.valueOf(resultMap.get("message")), MessageTypes.Default);
            }
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantFormPlugin_2", "bos-base-formplugin"), e.getMessage(), MessageTypes.Default);
        } finally {
            //保存状态
            this.encode3thAppSecretAndUserPwd(tenantObject);
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            this.decode3thAppSecretAndUserPwd();
        }

    }

    private void encode3thAppSecretAndUserPwd(DynamicObject tenantObject) {
        // Each field's current string is replaced in place on the record, so
        // decode3thAppSecretAndUserPwd must follow any save to restore the model's values.
        tenantObject.set(APP_SECRET, Encrypters.encode(tenantObject.getString(APP_SECRET)));
        tenantObject.set(USER_PWD, Encrypters.encode(tenantObject.getString(USER_PWD)));
    }

    /**
     * Visibility is recomputed on every bind because it depends only on the loaded tenant type.
     */
    @Override
    public void afterBindData(EventObject e) {
        //显示测试连接按钮
        this.showTestConnectionBut();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initDataAccount();
        this.decode3thAppSecretAndUserPwd();
        // The setValue calls in initDataAccount and the decode step mark the model as changed;
        // clearing the flag keeps beforeDoOperation from treating a just-loaded form as unsaved.
        this.getModel().setDataChanged(false);
    }

    private void decode3thAppSecretAndUserPwd() {
        // Unset fields are skipped, so only values present in the model are passed to
        // Encrypters.decode, each cast to String.
        if (null != this.getModel().getValue(APP_SECRET)) {
            this.getModel().setValue(APP_SECRET, Encrypters.decode((String) this.getModel().getValue(APP_SECRET)));
        }
        if (null != this.getModel().getValue(USER_PWD)) {
            this.getModel().setValue(USER_PWD, Encrypters.decode((String) this.getModel().getValue(USER_PWD)));
        }
    }

    private void showTestConnectionBut() {
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        String tenantType = tenantObject.getString(TENANT_TYPE);
        if (!"0".equals(tenantType)) {
            this.getView().setVisible(true, TEST_CONNECTION);
            return;
        }
        this.getView().setVisible(false, TEST_CONNECTION);
    }


    private void initDataAccount() {
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        // The combo is filled only when both accountid and accountnumber are stored; otherwise it
        // keeps its designed items until the accounts button is used.
        if (StringUtils.isEmpty(tenantObject.getString(ACCOUNT_ID)) || StringUtils.isEmpty(tenantObject.getString(ACCOUNT_NUMBER))) {
            return;
        }
        ComboEdit dbCombo = this.getView().getControl(ACCOUNT_NUMBER);
        // The same remote lookup as the accounts button, driven by the loaded tenant's own address
        // and port.
        ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
        dbCombo.setComboItems(items);
        // The combo is selected by the stored accountid, matching propertyChanged, which keeps
        // accountid equal to the selected combo value.
        this.getModel().setValue(ACCOUNT_NUMBER, tenantObject.getString(ACCOUNT_ID));
        getModel().setDataChanged(false);
    }
}
