/*
 * Drives the collaboration parameter form and the dialog it opens to fetch secrets from a
 * YzjServer started once for the class. startService registers one account in circle EID with five
 * group secrets and an app secret, which the success test expects to see copied into parameter
 * fields. Tests set the sync mode and switches and then read which fields are required or visible.
 * They also upload key files through the attachment file service and fill the dialog's account,
 * password and captcha. captcha reads the text the dialog expects from a distributed cache, keyed
 * by the current user id joined with the account id.
 */
package kd.bos.base.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.field.TextEdit;
import kd.bos.host.YzjServer;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** Jobs C11–C12: the collaboration parameters and the dialog that fetches their secrets. */
class YzjParameterTest extends HostTestSupport {

    /**
     * The account is registered under this circle id, and dialog fills it into the eid field.
     */
    private static final String EID = "8801";

    /**
     * Set once in startService and used as both the form's yzjurl and the expected app host.
     */
    private static String serviceUrl;

    @BeforeAll
    static void startService() {
        serviceUrl = YzjServer.start();
        // the stand-in service agrees with the client's key suffix, which the client keeps as a placeholder
        System.setProperty("yzj.des.keysuffix", "YOUR_DES_KEY_SUFFIX");
        // Keys are the bracketed resource names the service answers with; the success test checks
        // read-1 in readkey, write-1 in yzjsecret, im-1 in imservicekey, space-1 in
        // syncecospherekey1 and sso-1 in team_work_sso_secret.
        Map<String, String> secrets = new HashMap<>();
        secrets.put("[groupsecret_resource_openimport_r]", "read-1");
        secrets.put("[groupsecret_resource_openimport_rw]", "write-1");
        secrets.put("[groupsecret_resource_xtinterface]", "im-1");
        secrets.put("[groupsecret_resource_open_linkspace]", "space-1");
        secrets.put("[groupsecret_sso_auth]", "sso-1");
        // Arguments are the circle, account, password, group secrets and the app secret that ends
        // up in syzjappsecret.
        YzjServer.addAccount(EID, "13800000000", "right-pass", secrets, "app-1");
    }

    private static FormView parameters() {
        return SessionManager.getCurrent().showForm("bos_yzjparameter");
    }

    private static boolean mustInput(FormView form, String key) {
        // The generic call types the control as TextEdit so its mustInput flag can be read.
        return form.<TextEdit>getControl(key).isMustInput();
    }

    @BeforeEach
    void noStoredParameters() {
        clear("bos_yzjparameter");
    }

    @Test
    void syncModeAndSwitchesDriveRequiredFieldsAndPanels() {
        FormView form = parameters();
        // Before any sync mode is chosen, eid is optional and both the sso and yzjsyncparam panels
        // are hidden.
        assertFalse(mustInput(form, "eid"));
        assertFalse(form.isVisible("sso"), "the account has no third-party login");
        assertFalse(form.isVisible("yzjsyncparam"));
        // Sync mode "3" makes all five listed fields required and shows yzjsyncparam.
        form.getModel().setValue("syncmode", "3");
        for (String key : new String[]{"eid", "yzjurl", "readkey", "imservicekey", "yzjsecret"}) {
            assertTrue(mustInput(form, key), key);
        }
        assertTrue(form.isVisible("yzjsyncparam"));
        // Mode "2" keeps eid required but drops yzjsecret, and it shows syssynparam instead of
        // yzjsyncparam.
        form.getModel().setValue("syncmode", "2");
        assertTrue(mustInput(form, "eid"));
        assertFalse(mustInput(form, "yzjsecret"));
        assertTrue(form.isVisible("syssynparam"));
        assertFalse(form.isVisible("yzjsyncparam"));
        // The special-version switch makes the app host required, and the ecosphere switch shows
        // its panel.
        form.getModel().setValue("isyzjspecialversion", true);
        assertTrue(mustInput(form, "syunzhijiaapphost"));
        form.getModel().setValue("isenableecosphere", true);
        assertTrue(form.isVisible("cosphereparamflex"));
        // Mode "1" makes eid optional again.
        form.getModel().setValue("syncmode", "1");
        assertFalse(mustInput(form, "eid"));

        // When the form is opened with custom parameter orgid "1", the fetch and key-upload
        // buttons come up disabled.
        FormShowParameter otherOrg = new FormShowParameter();
        otherOrg.setFormId("bos_yzjparameter");
        otherOrg.setCustomParam("orgid", "1");
        FormView other = SessionManager.getCurrent().show(otherOrg);
        assertFalse(other.isEnabled("get_yzjparam_buttonap"));
        assertFalse(other.isEnabled("btn_yzjkey"));
    }

    @Test
    void storedParametersGiveTheDeploymentModeAndRequiredFields() {
        FormView form = parameters();
        // With nothing stored, the deployment mode reads "1".
        assertEquals("1", form.getModel().getValue("yzjdeploymentmode"));
        form.getModel().setValue("yzjurl", serviceUrl);
        form.getModel().setValue("syncmode", "3");
        // Saving the service URL with mode "3" makes the next opening derive deployment mode "2"
        // and keep eid required.
        form.itemClick("bar_save");

        FormView stored = parameters();
        assertEquals("2", stored.getModel().getValue("yzjdeploymentmode"), "a server of our own");
        assertTrue(mustInput(stored, "eid"));
        System.setProperty("yzj.publiccloud.hosts", "127.0.0.1");
        try {
            assertEquals("1", parameters().getModel().getValue("yzjdeploymentmode"), "the public cloud");
        } finally {
            System.clearProperty("yzj.publiccloud.hosts");
        }
    }

    private static void store(String path, byte[] bytes) {
        // The bytes go into the attachment file service under path, where form.upload reads them
        // back.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("yzj.key", path, new ByteArrayInputStream(bytes)));
    }

    @Test
    void anUploadedKeyFileIsCheckedBeforeItIsStoredAndMakesTheSecretOptional() throws Exception {
        FormView form = parameters();
        form.getModel().setValue("syncmode", "3");
        assertTrue(mustInput(form, "yzjsecret"));
        // Bytes that are not a key give one tip and leave yzjkey as an empty string.
        store("/yzj/bad.key", "not a key".getBytes(StandardCharsets.UTF_8));
        form.upload("btn_yzjkey", "/yzj/bad.key");
        assertEquals("tip: 生成“系统集成密钥”失败，请重新从云之家下载密钥文件。", form.getMessages().get(0));
        assertEquals("", form.getModel().getValue("yzjkey"));

        // A generated RSA private key, in its PKCS#8 encoding, is accepted; yzjkey then holds its
        // Base64 text and yzjsecret is no longer required.
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        store("/yzj/good.key", key);
        form.upload("btn_yzjkey", "/yzj/good.key");
        // Messages accumulate on the form, so the success message comes second, after the earlier
        // tip.
        assertEquals("success: 上传成功。", form.getMessages().get(1));
        assertEquals(Base64.getEncoder().encodeToString(key), form.getModel().getValue("yzjkey"));
        assertFalse(mustInput(form, "yzjsecret"));
    }

    @Test
    void theFetchButtonNeedsTheServiceAddressAndTheCircle() {
        FormView form = parameters();
        // The URL is checked first and the EID second, and while either is missing no dialog child
        // opens.
        form.click("get_yzjparam_buttonap");
        assertTrue(form.getMessages().contains("tip: 请填写“云之家地址”。"), form.getMessages().toString());
        form.getModel().setValue("yzjurl", serviceUrl);
        form.click("get_yzjparam_buttonap");
        assertTrue(form.getMessages().contains("tip: 请填写“工作圈EID”。"), form.getMessages().toString());
        assertNull(SessionManager.getCurrent().getChildView(form.getPageId(), "bos_yzjparam_form"));
    }

    private static FormView dialog(FormView form) {
        // Both prerequisites are filled before the click, so the child dialog is expected to
        // exist.
        form.getModel().setValue("yzjurl", serviceUrl);
        form.getModel().setValue("eid", EID);
        form.click("get_yzjparam_buttonap");
        return SessionManager.getCurrent().getChildView(form.getPageId(), "bos_yzjparam_form");
    }

    /** The text of the captcha image that the dialog shows now. */
    private static String captcha() {
        RequestContext context = RequestContext.get();
        return (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("yzj_data", null)
                .get("captcha", context.getCurrUserId() + context.getAccountId());
    }

    private static void fetch(FormView dialog, String account, String password, String verifyCode) {
        dialog.getModel().setValue("yzj_account_number", account);
        dialog.getModel().setValue("yzj_password", password);
        dialog.getModel().setValue("verifycode", verifyCode);
        dialog.click("get_yzjparam_btn");
    }

    @Test
    void aGoodAnswerReturnsTheSecretsToTheParameters() {
        FormView form = parameters();
        FormView dialog = dialog(form);
        // The captcha control shows a PNG as a data URL.
        assertTrue(dialog.<Image>getControl("imageap").getUrl().startsWith("data:image/png;base64,"));
        // The captcha answer is lowercased and still passes, so the comparison ignores case.
        fetch(dialog, "13800000000", "right-pass", captcha().toLowerCase());

        // On success the dialog closes; its messages become the failure text if it stays open.
        assertTrue(dialog.isClosed(), dialog.getMessages().toString());
        assertEquals("read-1", form.getModel().getValue("readkey"));
        assertEquals("write-1", form.getModel().getValue("yzjsecret"));
        assertEquals("im-1", form.getModel().getValue("imservicekey"));
        assertEquals("space-1", form.getModel().getValue("syncecospherekey1"));
        assertEquals("sso-1", form.getModel().getValue("team_work_sso_secret"));
        assertEquals("app-1", form.getModel().getValue("syzjappsecret"));
        // The app host field receives the service URL that the dialog used.
        assertEquals(serviceUrl, form.getModel().getValue("syunzhijiaapphost"));
        assertTrue(form.getMessages().contains("success: 云之家集成参数已更新，执行保存后生效。"));
    }

    @Test
    void accountPasswordAndCaptchaAreChecked() {
        FormView dialog = dialog(parameters());
        // Four bad fetches add one error each in this order: empty account, empty password, empty
        // captcha and wrong captcha; the dialog stays open throughout.
        fetch(dialog, "", "right-pass", captcha());
        fetch(dialog, "13800000000", "", captcha());
        fetch(dialog, "13800000000", "right-pass", "");
        fetch(dialog, "13800000000", "right-pass", "####");
        assertEquals(java.util.Arrays.asList("error: 账号不能为空。", "error: 密码不能为空。", "error: 验证码不能为空。",
                "error: 验证码错误，请重新输入。"), dialog.getMessages());
        assertFalse(dialog.isClosed());
    }

    @Test
    void tenWrongPasswordsLockTheAccountOut() {
        // A separate account is used so that the lockout cannot touch the account the other tests
        // log in with.
        YzjServer.addAccount(EID, "13900000000", "right-pass", new HashMap<>(), "app-1");
        FormView dialog = dialog(parameters());
        // Each of the ten wrong passwords passes the service's own error text through unchanged.
        for (int i = 0; i < 10; i++) {
            fetch(dialog, "13900000000", "wrong-pass", captcha());
            assertEquals("error: wrong account or password", dialog.getMessages().get(i));
        }
        // After ten failures even the right password gets the lockout message, which is the
        // eleventh message, at index 10.
        fetch(dialog, "13900000000", "right-pass", captcha());
        assertEquals("error: 用户名或密码连续输错10次，请10分钟后再尝试。", dialog.getMessages().get(10));
        assertFalse(dialog.isClosed());
    }
}
