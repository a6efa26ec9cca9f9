/*
 * Form plugin that exchanges a login account and password for remote secrets and hands them back
 * to the parent form. A captcha image is generated when the form opens or when the image is
 * clicked. Its code is cached per current user and tenant account for 60 seconds. Clicking the
 * fetch button checks the inputs against that cached code and against a per-account failure
 * counter, encrypts the credentials and posts them to the URL passed in the custom parameters. On
 * success it returns an alias-to-secret map to the parent and closes the view.
 */
package kd.bos.base.param.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DESUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * @description:获取云之家引入的插件类
 */
public class YzjParameterFormPlugin extends AbstractFormPlugin {


    /**
     * Cache key for the captcha code; the full entry key is the current user id followed by the
     * tenant account id.
     */
    private static final String CAPTCHA = "captcha";

    /**
     * Cache key for the failed-attempt counter, which is kept per entered account number plus
     * tenant account id.
     */
    private static final String YZJ_PARAM = "yzj_param";

    private static final String  YZJ_PASSWORD="yzj_password";

    private static final String  YZJ_ACCOUNT_NUMBER="yzj_account_number";

    private static final String EID = "eid";

    private static final String APP_SECRET = "appSecret";

    private static final String ALIAS = "alias";

    private static final String ERROR_CODE = "errorCode";

    private static final Log logger = LogFactory.getLog(YzjParameterFormPlugin.class);

    private static final String GET_YZJPARAM_BTN = "get_yzjparam_btn";

    /**
     * One distributed cache region holds both the captcha codes and the failure counters, so a
     * value written in one request is seen by the next.
     */
    DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("yzj_data",
                    new DistributeCacheHAPolicy());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the fetch button and the captcha image send their clicks to click(), which tells
        // them apart by control key.
        Button yzjParamBtn = this.getControl(GET_YZJPARAM_BTN);
        yzjParamBtn.addClickListener(this);
        Image image=this.getControl("imageap");
        image.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new form starts with a fresh captcha, so the first submit has a cached code to compare
        // against.
        generatorCaptcha();
    }
    /**
     * 按钮事件监听
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        if (!(evt instanceof ClickEvent)) {
            return;
        }
        Control c = (Control) evt.getSource();
        String clickKey = c.getKey();
        // 获取云之家参数
        if (GET_YZJPARAM_BTN.equals(clickKey)) {
            FormShowParameter showParam = this.getView().getFormShowParameter();
            Map<String, Object> params = showParam.getCustomParams();
            Object url = params.get("yzjurl");
            Object accountNo = this.getModel().getValue(YZJ_ACCOUNT_NUMBER);
            Object password = this.getModel().getValue(YZJ_PASSWORD);
            Object verifyCode = this.getModel().getValue("verifycode");
            // Read before any checks; it is null once the 60-second entry has expired, or when no
            // captcha was ever generated.
            String verifyCodeCache = (String) cache.get(CAPTCHA, RequestContext.get().getCurrUserId() + RequestContext.get().getAccountId());
            // 账号不能为空
            if (ObjectUtils.isEmpty(accountNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("账号不能为空。", "YzjParameterFormPlugin_0",
                        "bos-base-formplugin", new Object[]{}));
                return;
            }
            // 密码不能为空
            if (ObjectUtils.isEmpty(password)) {
                this.getView().showErrorNotification(ResManager.loadKDString("密码不能为空。", "YzjParameterFormPlugin_1",
                        "bos-base-formplugin", new Object[]{}));
                return;
            }
            // 验证码不能为空
            if (ObjectUtils.isEmpty(verifyCode)) {
                this.getView().showErrorNotification(ResManager.loadKDString("验证码不能为空。", "YzjParameterFormPlugin_2",
                        "bos-base-formplugin", new Object[]{}));
                return;
            }
            // 验证码不正确
            if (StringUtils.isEmpty(verifyCodeCache) || !verifyCodeCache.equalsIgnoreCase(verifyCode.toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("验证码错误，请重新输入。", "YzjParameterFormPlugin_3",
                        "bos-base-formplugin", new Object[]{}));
                // Only an expired code brings a new image; a mistyped code that is still valid
                // stays, so the user can retry against the same picture.
                if (StringUtils.isEmpty(verifyCodeCache)) {
                    generatorCaptcha();
                }
                return;
            }

            // 防暴力检验: 判断密码连续不正确的次数
            String times = (String) cache.get(YZJ_PARAM,
                accountNo.toString() + RequestContext.get().getAccountId());
            // The lockout check runs before any remote call, so a stored count of 10 or more
            // rejects the attempt without contacting the service.
            if (StringUtils.isNotEmpty(times) && Integer.parseInt(times) >= 10) {
                this.getView().showErrorNotification(ResManager.loadKDString("用户名或密码连续输错10次，请10分钟后再尝试。",
                    "YzjParameterFormPlugin_4",
                    "bos-base-formplugin", new Object[]{}));
                return;
            }
            // 组装请求云之家请求数据
            Map<String, String> header = new HashMap<>(8);
            Map<String, Object> body = new HashMap<>(8);
            header.put("Content-Type", "application/x-www-form-urlencoded");
            body.put(EID, params.get("eid"));
            body.put("appId", params.get("syzjappid"));
            body.put("exchangeBody", getExchangeBody(accountNo.toString(), password.toString(), params.get("eid").toString()));
            // 重新生成验证码，避免重复使用
            generatorCaptcha();
            try {
                StringBuilder stringBuilder = new StringBuilder(url.toString());
                stringBuilder.append("/api/support/oksystem");
                // The endpoint is the yzjurl custom parameter plus a fixed path, and the
                // form-encoded body carries eid, appId and the encrypted exchangeBody.
                String data = HttpClientUtils.post(stringBuilder.toString(), header, body);
                Map<String, Object> values = new HashMap<>(8);
                JSONObject result = JSONObject.parseObject(data);
                // 解析返回结果，密码错误时记录失败次数
                if (null != result && null != result.get(ERROR_CODE)) {
                    // "100" is the only code treated as success; any other code shows the remote
                    // error text, except 10000601, which has its own message.
                    if (!"100".equals(result.get(ERROR_CODE).toString())) {
                        if ("10000601".equals(result.get(ERROR_CODE).toString())) {
                            this.getView().showErrorNotification(ResManager.loadKDString("网关系统级APPID未授权", "YzjParameterFormPlugin_5",
                                    "bos-base-formplugin", new Object[]{}));
                            return;
                        }
                        if ("3001".equals(result.get(ERROR_CODE).toString())) {
                            // Only code 3001 counts toward the lockout: a missing count becomes
                            // "1" and a count of "9" becomes "10". The entry is written with a
                            // 600-second timeout, and a count of 10 blocks the next attempt.
                            times = StringUtils.isNotEmpty(times) ? String.valueOf(Integer.parseInt(times) + 1)
                                    : "1";
                            cache.put(YZJ_PARAM,
                                accountNo.toString() + RequestContext.get().getAccountId(), times, 600);
                        }
                        this.getView().showErrorNotification(String.valueOf(result.get("error")));
                        return;
                    } else {
                        result = result.getJSONObject("data");
                        JSONArray array = result.getJSONArray("resGroupSecrets");
                        JSONObject obj = new JSONObject();
                        // Each secret group with a non-null alias becomes one entry keyed by that
                        // alias; groups without an alias are dropped, and a repeated alias keeps
                        // the later secret.
                        for (int i = 0; i < array.size(); i++) {
                            obj = array.getJSONObject(i);
                            if (obj.get(ALIAS) != null) {
                                values.put(obj.get(ALIAS).toString(), obj.get("secret"));
                            }
                        }
                        obj = result.getJSONObject("sysAppSecret");
                        if (obj != null) {
                            // The system app secret is stored under the key appSecret, replacing
                            // any group whose alias is also appSecret.
                            values.put(APP_SECRET, obj.get(APP_SECRET));
                        }
                        // A successful exchange clears the account's failure count.
                        cache.remove(YZJ_PARAM,
                            accountNo.toString() + RequestContext.get().getAccountId());
                    }
                } else {
                    // An empty reply or one without an error code is a failed call, not an answer.
                    this.getView().showErrorNotification(ResManager.loadKDString("访问云之家失败", "YzjParameterFormPlugin_6",
                            "bos-base-formplugin", new Object[]{}));
                    return;
                }
                // Only the success branch reaches this point; every failure path returns before it
                // and leaves the view open.
                this.getView().returnDataToParent(values);
                this.getView().close();
            } catch (Exception ex) {
                // Transport and parse failures land here, as does a reply that lacks the data or
                // resGroupSecrets element, and all of them show the generic access-failure
                // message.
                logger.warn(ex);
                this.getView().showErrorNotification(ResManager.loadKDString("访问云之家失败", "YzjParameterFormPlugin_6",
                        "bos-base-formplugin", new Object[]{}));
                return;
            }

        }else if ("imageap".equals(clickKey)){
            // Clicking the image swaps in a new picture and a new cached code.
            generatorCaptcha();
        }
    }


    /**
     *
     * 加密用户信息
     * @param accountNo 登录用户名
     * @param password 登录密码
     * @param eid 云之家eid
     * @return
     */
    public String getExchangeBody(String accountNo, String password, String eid){
        // The credentials are serialized as a JSON object holding accountNo and password. That
        // text is DES-encrypted with a key made of the eid, a "$" and a fixed suffix, then
        // Base64-encoded so it can travel as a form field.
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("accountNo",accountNo);
        jsonObject.put("password",password);
        Base64.Encoder encoder = Base64.getEncoder();
        String exchangeBody = new  String(encoder.encode(DESUtils.encrypt(jsonObject.toJSONString().getBytes(),
            eid.concat("$").concat("YOUR_DES_KEY_SUFFIX"))));
        return exchangeBody;
    }



    /**
     * 字段血槽提示
     * @param field
     * @param tips
     * @param isHidden
     */
    private void showFieldTips(String field, String tips, boolean isHidden) {
        // Builds a tip for the given field from the text; isHidden is passed through as the tip's
        // success state.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(isHidden);
        this.getView().showFieldTip(fieldTip);
    }
    /**
     * Shows the generated content as the image URL and caches the matching code for 60 seconds
     * under the current user and account. An empty result or an IOException leaves the previous
     * image and cached code in place.
     */
    private void generatorCaptcha() {
        try {
            Map<String, Object> map = CaptchaGeneratorUtils.generatorCaptcha();
            if (!ObjectUtils.isEmpty(map)) {
                Image image = this.getControl("imageap");
                image.setUrl(map.get("content").toString());
                cache.put(CAPTCHA,
                    RequestContext.get().getCurrUserId() + RequestContext.get().getAccountId(),
                    map.get("verifycode").toString(), 60);
            }
        } catch (IOException e) {
            logger.warn("验证码生成失败。");
        }
    }

}
