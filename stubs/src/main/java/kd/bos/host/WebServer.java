// Stand-in for this instance's own web side as other instances call it: a small HTTP server on 127.0.0.1, port from
// the setting web.server.port (0: any free port); starting it sets web.server.url when that is not set. It gives app
// tokens to the app of the settings web.app.id and web.app.secret, logs in users of bos_user, lists this instance's
// accounts (setting dc.accounts, "id=name,…"), and runs, with the context of the caller's access token, the open
// API: /kapi/v2/<app>/<route> calls the @ApiPostMapping method of the @ApiController classes registered for
// kd.bos.bill.IBillWebApiPlugin (paramMap from the body), …/<entity>/<entity>_save runs the entity's save operation.
package kd.bos.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class WebServer {

    private static final String OPEN_API = "/kapi/v2/";
    private static HttpStub server;
    private static final Map<String, JSONObject> APP_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, RequestContext> ACCESS_TOKENS = new ConcurrentHashMap<>();

    private WebServer() {
    }

    /** Starts the server once; gives its address. */
    public static synchronized String start() {
        if (server == null) {
            server = new HttpStub(Integer.parseInt(HostConfig.get("web.server.port", "0")))
                    .route("/api/getAppToken.do", (body, headers, query) -> appToken(JSON.parseObject(body)))
                    .route("/api/login.do", (body, headers, query) -> login(JSON.parseObject(body)))
                    .route("/auth/getAllDatacenters.do", (body, headers, query) -> accounts())
                    .routePrefix(OPEN_API, (path, body, headers, query) -> openApi(path, JSON.parseObject(body), headers.get("accesstoken")));
            if (System.getProperty("web.server.url") == null) {
                System.setProperty("web.server.url", HostConfig.get("web.server.url", server.url()));
            }
        }
        return server.url();
    }

    /** The answer as the callers read it: status, errorCode ("0": success), message, data; longs as text. */
    private static String answer(boolean success, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", success);
        answer.put("errorCode", success ? "0" : "400");
        answer.put("message", message);
        answer.put("data", data);
        return com.alibaba.fastjson2.JSON.toJSONString(answer, JSONWriter.Feature.WriteLongAsString);
    }

    private static String appToken(JSONObject request) {
        String secret = HostConfig.get("web.app.secret", null);
        if (!HostConfig.get("web.app.id", "").equals(request.getString("appId")) || secret == null
                || !secret.equals(request.getString("appSecuret"))) {
            return answer(false, "wrong app id or secret", null);
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.put(token, request);
        return answer(true, null, Collections.singletonMap("app_token", token));
    }

    private static String login(JSONObject request) {
        JSONObject app = APP_TOKENS.get(String.valueOf(request.getString("apptoken")));
        DynamicObject user = app == null ? null : BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{
                new QFilter("username", "=", request.getString("user")), new QFilter("enable", "=", "1")});
        if (user == null) {
            return answer(false, "wrong app token or user", null);
        }
        RequestContext context = new RequestContext();
        context.setUserId(user.getPkValue().toString());
        context.setAccountId(app.getString("accountId"));
        context.setTenantId(app.getString("tenantid"));
        String token = UUID.randomUUID().toString();
        ACCESS_TOKENS.put(token, context);
        return answer(true, null, Collections.singletonMap("access_token", token));
    }

    private static String accounts() {
        JSONArray accounts = new JSONArray();
        for (String account : HostConfig.get("dc.accounts", "").split(",")) {
            String[] parts = account.split("=", 2);
            if (parts.length == 2) {
                JSONObject item = new JSONObject();
                item.put("accountId", parts[0].trim());
                item.put("accountName", parts[1].trim());
                accounts.add(item);
            }
        }
        return accounts.toJSONString();
    }

    private static String openApi(String path, JSONObject body, String accessToken) throws Exception {
        RequestContext context = ACCESS_TOKENS.get(String.valueOf(accessToken));
        if (context == null) {
            return answer(false, "wrong access token", null);
        }
        RequestContext.setCurrent(context);
        String[] parts = path.split("/");
        String entity = parts[parts.length - 2];
        if (parts[parts.length - 1].equals(entity + "_save") && MetaRepo.form(entity) != null) {
            return save(entity, body.getJSONArray("data"));
        }
        String route = path.substring(path.indexOf('/', OPEN_API.length()));
        for (IBillWebApiPlugin controller : ServiceLoader.load(IBillWebApiPlugin.class)) {
            for (Method m : controller.getClass().getMethods()) {
                ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
                if (controller.getClass().isAnnotationPresent(ApiController.class) && mapping != null && mapping.value().equals(route)) {
                    return com.alibaba.fastjson2.JSON.toJSONString(m.invoke(controller, body.getJSONObject("paramMap")),
                            JSONWriter.Feature.WriteLongAsString);
                }
            }
        }
        return answer(false, "no open API " + path, null);
    }

    /** Saves the posted rows (an existing row by its id, else a new one) through the entity's save operation. */
    private static String save(String entity, JSONArray rows) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object o : rows) {
            JSONObject values = (JSONObject) o;
            DynamicObject row = values.get("id") == null ? null : BusinessDataServiceHelper.loadSingle(values.get("id"), entity);
            row = row == null ? BusinessDataServiceHelper.newDynamicObject(entity) : row;
            for (String key : values.keySet()) {
                if (row.containsProperty(key)) {
                    row.set(key, values.get(key));
                }
            }
            list.add(row);
        }
        OperationResult result = Operations.execute("save", entity, list.toArray(new DynamicObject[0]), null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("successCount", result.getSuccessPkIds().size());
        data.put("failCount", rows.size() - result.getSuccessPkIds().size());
        return answer(true, result.getMessage(), data);
    }
}
