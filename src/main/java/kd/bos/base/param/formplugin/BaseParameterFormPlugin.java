/*
 * Drives the yzj integration settings on the base parameter form. afterCreateNewData and
 * propertyChanged turn the required state of field groups on or off through
 * updateYzjParamMustInput, updateYzjSecretMustInput and updateTextFieldMustInput. setFieldVisible
 * shows or hides panels from the switch fields before binding and after each change. click
 * validates the URL and EID, then opens the modal bos_yzjparam_form; closedCallBack copies the
 * secrets it returns into the form fields. upload checks an uploaded key file, stores it
 * Base64-encoded in yzjkey and relaxes the yzjsecret requirement.
 */
package kd.bos.base.param.formplugin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.util.EncryptUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;

import org.apache.commons.codec.binary.Base64;

public class BaseParameterFormPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * These five keys and APP_SECRET name entries in the map returned by bos_yzjparam_form;
     * closedCallBack copies each non-empty entry into its own field.
     */
    private static final String GROUPSECRET_RESOURCE_OPEN_LINKSPACE = "[groupsecret_resource_open_linkspace]";
    private static final String GROUPSECRET_RESOURCE_OPENIMPORT_R = "[groupsecret_resource_openimport_r]";
    private static final String GROUPSECRET_RESOURCE_XTINTERFACE = "[groupsecret_resource_xtinterface]";
    private static final String GROUPSECRET_RESOURCE_OPENIMPORT_RW = "[groupsecret_resource_openimport_rw]";
    private static final String GROUPSECRET_SSO_AUTH = "[groupsecret_sso_auth]";
    private static final String APP_SECRET = "appSecret";
    private static final String YZJ_PARAMETER_FORM = "yzjParameterForm";
    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";
    private static final String EID = "eid";
    private static final String IS_ENABLE_ECOSPHERE = "isenableecosphere";
    private static final String IS_ENABLE_TEAM_WORK = "is_enable_team_work";
    private static final String IS_ENABLE_YZJ_PORTAL = "is_enable_yzj_portal";
    private static final String IS_ENABLE_AI_INSIGHT ="is_enable_ai_insight";
    private static final String SYNCMODE ="syncmode";
    private static final Log logger = LogFactory.getLog(BaseParameterFormPlugin.class);
    /**系统集成密钥按钮*/
    private static final String BTN_YZJ_KEY = "btn_yzjkey";

    private static final String KEY_YZJ_SPECIAL_VERSION = "isyzjspecialversion";

    private static final String KEY_YZJ_APP_HOST = "syunzhijiaapphost";

    private static final String KEY_YZJ_APP_ID = "syzjappid";

    private static final String KEY_YZJ_APP_SECRET = "syzjappsecret";

    private static final String KEY_YZJ_CONSUMER_KEY = "sconsumerkey";

    private static final String KEY_YZJ_CONSUMER_SECRET = "sconsumersecret";

    private static final String GET_YZJPARAM_BUTTONAP = "get_yzjparam_buttonap";

    /**
     * 启用云之家集成时云之家参数的必填项字段
     */
    private static final List<String> YZJ_SYN_MUST_INPUT_FIELDS = new ArrayList<>(6);

    /**
     * 启用云之家定制版时回调地址参数等必填项字段
     */
    private static final List<String> YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS = new ArrayList<>(4);

    /**
     * Both controls are disabled when the form is opened for an org other than the parameter root
     * org.
     */
    private static final String[] KEY_CONTROLS = {GET_YZJPARAM_BUTTONAP, BTN_YZJ_KEY};

    static {
        YZJ_SYN_MUST_INPUT_FIELDS.add(EID);
        YZJ_SYN_MUST_INPUT_FIELDS.add("yzjurl");
        YZJ_SYN_MUST_INPUT_FIELDS.add("readkey");
        YZJ_SYN_MUST_INPUT_FIELDS.add("imservicekey");

        //定制包部署时对回调地址进行校验
        YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_APP_HOST);
        YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_APP_SECRET);
        YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_CONSUMER_KEY);
        YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS.add(KEY_YZJ_CONSUMER_SECRET);
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnYzjKey = this.getControl(BTN_YZJ_KEY);
        btnYzjKey.addUploadListener(this);
        Button yzjParamBtn = this.getControl(GET_YZJPARAM_BUTTONAP);
        yzjParamBtn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Blank syncmode or 1 leaves the fields optional; for example, 2 or 3 makes eid, yzjurl,
        // readkey and imservicekey required.
        Object syncMode = this.getModel().getValue("syncmode");
        boolean isMustInput = StringUtils.isNotBlank(syncMode)
                && (1 != Integer.parseInt(syncMode.toString()));
        this.updateYzjParamMustInput(isMustInput);

        // 非云之家定制包版本不做回调地址等参数的必填校验
        Object yzjSpecialVersion = this.getModel().getValue(KEY_YZJ_SPECIAL_VERSION);
        // A blank or non-"true" isyzjspecialversion keeps the callback host, secret and consumer
        // fields optional.
        isMustInput = StringUtils.isNotBlank(yzjSpecialVersion) && Boolean.parseBoolean(yzjSpecialVersion.toString());
        this.updateTextFieldMustInput(isMustInput, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);

        // A non-blank URL that isPublicCloud rejects sets mode 2; a blank URL and a public one
        // both set mode 1.
        Object yzjUrl = this.getModel().getValue("yzjurl");
        // 填写的是本地部署访问路径，属于本地部署
        if (!StringUtils.isBlank(yzjUrl) && !YzjConfigServiceHelper.isPublicCloud(yzjUrl.toString())) {
            this.getModel().setValue("yzjdeploymentmode", 2);
        } else {
            this.getModel().setValue("yzjdeploymentmode", 1);
        }

        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());

        // The SSO controls stay visible only if the account's source types include
        // AccountType.ThridParty.
        if (!hasPrevilige(AccountType.ThridParty.toString(), account.getAllSourceTypes())) {
            this.getView().setVisible(false, "sso");
            this.getView().setVisible(false, "is_sso_force_login");
            this.getView().setVisible(false, "sso_labelap");
        }
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
        long rootOrgId = ServiceSvcFactory
                .getService(IParameterHelperService.class).getParamRootOrgId();
        // If no orgid custom parameter is passed, the key controls stay enabled; they are disabled
        // only when an orgid is given and differs from the root org id.
        if (orgId != null && !StringUtils.equals(orgId.toString(), rootOrgId + "")) {
            this.getView().setEnable(Boolean.FALSE, KEY_CONTROLS);
        }

    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is read; the file is downloaded whole into memory.
        String url = (String) evt.getUrls()[0];
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        fileService.download(url, outStream, "httpclient");

        byte[] fileBytes = outStream.toByteArray();

        try {
            // restorePrivateKey serves as a validity check. On failure, a tip is shown and the
            // method returns before yzjkey is touched, so any earlier key stays in place.
            EncryptUtils.restorePrivateKey(fileBytes);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            this.getView().showTipNotification(
                    ResManager.loadKDString("生成“系统集成密钥”失败，请重新从云之家下载密钥文件。",
                            "BaseParameterFormPlugin_0",
                            BOS_BASE_FORMPLUGIN, new Object[0]));
            return;
        }
        // The raw file bytes, not the restored key, are what get Base64-encoded and stored in
        // yzjkey.
        String keyStr = Base64.encodeBase64String(fileBytes);
        this.getModel().setValue("yzjkey", keyStr);
        // The stored key file makes the secret optional.
        this.updateYzjSecretMustInput(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("上传成功。",
                        "BaseParameterFormPlugin_14",
                        BOS_BASE_FORMPLUGIN, new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("syncmode".equals(proName)) {
            // Only the first change-set entry's new value is used.
            Object newMode = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newMode) || 1 == Integer.parseInt(newMode.toString())) {
                // 当前没选择云之家集成方式或者选择对接集成云不填写eid
                this.updateYzjParamMustInput(false);
            } else {
                this.updateYzjParamMustInput(true);
            }
        } else if (KEY_YZJ_SPECIAL_VERSION.equals(proName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The two conditions are complements, so exactly one branch runs for each change.
            if (StringUtils.isBlank(newValue) || !Boolean.parseBoolean(newValue.toString())) {
                this.updateTextFieldMustInput(false, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);
            } else if (StringUtils.isNotBlank(newValue) && Boolean.parseBoolean(newValue.toString())) {
                this.updateTextFieldMustInput(true, YZJ_SPECIAL_VERSION_MUST_INPUT_FIELDS);
            }
        }
        // Visibility is recomputed after every property change, not just for the switch fields, so
        // panels track the current model values.
        setFieldVisible();
    }

    /**
     * 设置云之家系统集成选中的时候，eid等云之家参数录入项的必录状态
     *
     * @param isMustInput 有选择系统集成则需要必录
     */
    private void updateYzjParamMustInput(boolean isMustInput) {
        this.updateTextFieldMustInput(isMustInput, YZJ_SYN_MUST_INPUT_FIELDS);
        this.updateYzjSecretMustInput(isMustInput);
    }

    /**
     * 设置云之家系统集成选中的时候，secret的必录状态；已上传密钥文件时不必录
     *
     * @param isMustInput 有选择系统集成则需要必录
     */
    private void updateYzjSecretMustInput(boolean isMustInput) {
        // Even when required is requested, the secret becomes optional if syncmode is the String
        // "2" or a key file is in yzjkey. Example: syncmode "3" with blank yzjkey leaves it
        // required; syncmode "3" after an upload does not.
        boolean secretMustInput = isMustInput;
        if (secretMustInput) {
            //必填标志为true时，再判断同步方式或密钥文件
            if (Integer.toString(2).equals(this.getModel().getValue(SYNCMODE))) {
                secretMustInput = false;
            } else {
                boolean keyFile = StringUtils.isNotBlank(this.getModel().getValue("yzjkey"));
                if (keyFile) {
                    secretMustInput = false;
                }
            }
        }
        // A one-element list lets the single secret field reuse updateTextFieldMustInput.
        List<String> fields = new ArrayList<String>(1);
        fields.add("yzjsecret");
        this.updateTextFieldMustInput(secretMustInput, fields);
    }

    /**
     * 修改文本类型字段的必填状态
     *
     * @param mustInput 是否必填
     * @param fields    需要修改的字段集合
     */
    private void updateTextFieldMustInput(boolean mustInput, List<String> fields) {
        // The flag is set on both the edit control and the entity's TextProp. Fields with no
        // control on the form are skipped; the cast assumes each listed key is a text property.
        DynamicObject dataEntity = getModel().getDataEntity();
        IDataEntityType entityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection proMap = entityType.getProperties();
        for (String field : fields) {
            TextEdit textField = getControl(field);
            if (null == textField) {
                continue;
            }
            textField.setMustInput(mustInput);
            TextProp entityPro = (TextProp) proMap.get(field);
            entityPro.setMustInput(mustInput);
        }
        // update view
        this.getView().updateView();
        // The view and the model cache are refreshed once after the whole list, not per field.
        this.getModel().updateCache();
    }

    /**
     * 判断是否有某个特权
     */
    public static boolean hasPrevilige(String currentType, String[] allTypes) {
        // Returns false for an empty currentType or a null array; otherwise it needs an exact,
        // case-sensitive match, e.g. "ThridParty" found in {"Cloud","ThridParty"} returns true.
        boolean hasPre = false;
        if (StringUtils.isNotEmpty(currentType) && allTypes != null) {
            for (String tempString : allTypes) {
                if (currentType.equals(tempString)) {
                    hasPre = true;
                    break;
                }
            }
        }
        return hasPre;
    }

    @Override
    public void click(EventObject evt) {
        // Click callbacks for other event types are ignored.
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        Control c = (Control) evt.getSource();
        String clickKey = c.getKey();
        if (GET_YZJPARAM_BUTTONAP.equals(clickKey)) {
            Object yzjUrl = this.getModel().getValue("yzjurl");
            Object eid = this.getModel().getValue(EID);
            Object syzjappid = this.getModel().getValue(KEY_YZJ_APP_ID);

            // The URL is checked before the EID. The first missing value gets a field tip and a
            // notification, and the child form is not opened.
            if (ObjectUtils.isEmpty(yzjUrl)) {
                showFieldTips("yzjurl", ResManager.loadKDString("云之家地址不能为空", "BaseParameterFormPlugin_5", BOS_BASE_FORMPLUGIN, new Object[0]), false);
                this.getView().showTipNotification(ResManager.loadKDString("请填写“云之家地址”。", "BaseParameterFormPlugin_2", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }

            if (ObjectUtils.isEmpty(eid)) {
                showFieldTips(EID, ResManager.loadKDString("工作圈不能为空", "BaseParameterFormPlugin_6", BOS_BASE_FORMPLUGIN, new Object[0]), false);
                this.getView().showTipNotification(ResManager.loadKDString("请填写“工作圈EID”。", "BaseParameterFormPlugin_1", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }

            // A blank app id is replaced with a fixed default before it is passed to the child
            // form.
            if (ObjectUtils.isEmpty(syzjappid)) {
                syzjappid = "cosmic01";
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_yzjparam_form");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The child form receives yzjurl, eid and syzjappid as custom params.
            Map<String, Object> formData = new HashMap<String, Object>(16);
            formData.put("yzjurl", yzjUrl);
            formData.put(EID, eid);
            formData.put("syzjappid", syzjappid);
            fsp.setCustomParams(formData);

            // The action id routes the close event to the YZJ_PARAMETER_FORM branch of
            // closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, YZJ_PARAMETER_FORM));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (YZJ_PARAMETER_FORM.equals(actionId)) {
            Map<String, Object> values = (Map<String, Object>) e.getReturnData();
            // A null or empty return map changes nothing and shows no message.
            if (values != null && values.size() > 0) {
                // Each target field is overwritten only when its returned value is non-empty, so
                // fields the child form did not return keep their current values.
                if (!ObjectUtils.isEmpty(values.get(APP_SECRET))) {
                    this.getModel().setValue("syzjappsecret", values.get(APP_SECRET));
                }
                if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_SSO_AUTH))) {
                    this.getModel().setValue("team_work_sso_secret", values.get(GROUPSECRET_SSO_AUTH));
                }
                if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_XTINTERFACE))) {
                    this.getModel().setValue("imservicekey", values.get(GROUPSECRET_RESOURCE_XTINTERFACE));
                }
                if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_OPENIMPORT_R))) {
                    this.getModel().setValue("readkey", values.get(GROUPSECRET_RESOURCE_OPENIMPORT_R));
                }
                if (!ObjectUtils.isEmpty(values.get(GROUPSECRET_RESOURCE_OPEN_LINKSPACE))) {
                    this.getModel().setValue("syncecospherekey1", values.get(GROUPSECRET_RESOURCE_OPEN_LINKSPACE));
                }
                Object secret = values.get(GROUPSECRET_RESOURCE_OPENIMPORT_RW);
                if (!ObjectUtils.isEmpty(secret)) {
                    this.getModel().setValue("yzjsecret", secret);
                }
                // The callback host is always reset to the current yzjurl whenever a non-empty map
                // comes back.
                this.getModel().setValue(KEY_YZJ_APP_HOST, this.getModel().getValue("yzjurl"));
                this.getView().showSuccessNotification(ResManager.loadKDString("云之家集成参数已更新，执行保存后生效。",
                        "BaseParameterFormPlugin_10", BOS_BASE_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 显示录入信息提示
     *
     * @param field    字段
     * @param tips     提示
     * @param isHidden 是否隐藏
     */
    private void showFieldTips(String field, String tips, boolean isHidden) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        // The isHidden argument is passed as the tip's success flag; the click handler passes
        // false for its empty-field tips.
        fieldTip.setSuccess(isHidden);
        this.getView().showFieldTip(fieldTip);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Visibility is set before data binding, so the first render already matches the stored
        // switch values.
        setFieldVisible();
    }

    private void setFieldVisible() {
        // Each panel is shown only when its switch value equals Boolean true; any other value
        // hides it.
        if (getModel().getValue("isenableecosphere").equals(true)) {
            this.getView().setVisible(true, "cosphereparamflex");
        } else {
            this.getView().setVisible(false, "cosphereparamflex");
        }
        if (getModel().getValue(IS_ENABLE_TEAM_WORK).equals(true)) {
            this.getView().setVisible(true, "team_work_sso_secret");
        } else {
            this.getView().setVisible(false, "team_work_sso_secret");
        }
        //云之家控制门板可见性
        if (getModel().getValue(IS_ENABLE_YZJ_PORTAL).equals(true)) {
            this.getView().setVisible(true, "specialpanelflex");
        } else {
            this.getView().setVisible(false, "specialpanelflex");
        }
        // syncmode "2" shows syssynparam and "3" shows yzjsyncparam; any other value, including
        // "1", hides both panels.
        if ("2".equals(getModel().getValue(SYNCMODE))) {
            this.getView().setVisible(true, "syssynparam");
        } else {
            this.getView().setVisible(false, "syssynparam");
        }
        if ("3".equals(getModel().getValue(SYNCMODE))) {
            this.getView().setVisible(true, "yzjsyncparam");
        } else {
            this.getView().setVisible(false, "yzjsyncparam");
        }
        //ai
        if (getModel().getValue(IS_ENABLE_AI_INSIGHT).equals(true)) {
            this.getView().setVisible(true, "ai_insight_form");
        } else {
            this.getView().setVisible(false, "ai_insight_form");
        }

    }
}
