// Stand-in for the integration service (isc), reached through DispatchServiceHelper.invokeBizService: works on its
// own entities (isc_database_link, isc_data_copy_trigger, isc_data_copy_execution). Testing a link logs in to the
// link's server (its web side's app token and login); deploying records the address; enabling and disabling set
// the trigger's state; start records an execution.
package kd.bos.host.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

public final class ISCDataCopyService {

    private ISCDataCopyService() {
    }

    private static DynamicObject byNumber(String entity, String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            throw new KDException(entity + " " + number + " does not exist");
        }
        return row;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /** Gets an app token from the link's server and logs its user in. */
    public static Map<String, Object> testConnection(String number) {
        try {
            DynamicObject link = byNumber("isc_database_link", number);
            String url = link.getString("http_protocal") + "://" + link.getString("server_ip") + ":"
                    + link.getString("server_port") + link.getString("web_app");
            JSONObject token = new JSONObject();
            token.put("appId", link.getString("appid"));
            token.put("appSecuret", link.getString("appsecret_new"));
            token.put("tenantid", link.getString("tenant"));
            token.put("accountId", link.getString("account"));
            JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(url + "/api/getAppToken.do", null, token.toJSONString()));
            if (answer.getJSONObject("data") == null) {
                return result(false, answer.getString("message"));
            }
            JSONObject login = new JSONObject();
            login.put("apptoken", answer.getJSONObject("data").getString("app_token"));
            login.put("user", link.getString("user"));
            login.put("usertype", "UserName");
            answer = JSON.parseObject(HttpClientUtils.postjson(url + "/api/login.do", null, login.toJSONString()));
            return answer.getJSONObject("data") == null ? result(false, answer.getString("message")) : result(true, null);
        } catch (Exception e) {
            return result(false, e.getMessage());
        }
    }

    /** Records the calling instance's address on the link. */
    public static Map<String, Object> deployConnection(Map<String, Object> request) {
        DynamicObject link = byNumber("isc_database_link", String.valueOf(request.get("number")));
        link.set("deploy_url", request.get("ierpUrl"));
        SaveServiceHelper.save(new DynamicObject[]{link});
        return result(true, null);
    }

    public static void enableTrigger(String number) {
        setEnable(number, "1");
    }

    public static void disableTrigger(String number) {
        setEnable(number, "0");
    }

    private static void setEnable(String number, String enable) {
        DynamicObject trigger = byNumber("isc_data_copy_trigger", number);
        trigger.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }

    /** Records an execution of the trigger's scheme with the parameters. */
    public static void start(String number, Map<String, String> params, Object options) {
        DynamicObject trigger = byNumber("isc_data_copy_trigger", number);
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        execution.set("data_copy_schama", trigger.get("data_copy"));
        execution.set("trigger", trigger);
        execution.set("params", JSON.toJSONString(params));
        execution.set("state", "started");
        execution.set("start_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{execution});
    }
}
