// Stand-in for the management centre's gray release (routes of McServer): it issues tokens (/api/upgradeLogin.do),
// answers a cluster's gray app groups from those it holds, and keeps by account the gray strategies and the gray
// users that are sent to it. Its answers are {"success":…, "data":…, "message":…}.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class McGrayRelease {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** Cluster → product → app id → version. */
    private static final Map<String, Map<String, Map<String, String>>> APP_GROUPS = new ConcurrentHashMap<>();
    /** Account → app group → strategy {appIds, appGroup, prodNum, users}. */
    private static final Map<String, Map<String, JSONObject>> STRATEGIES = new ConcurrentHashMap<>();
    /** Account → gray user ids. */
    private static final Map<String, List<String>> GRAY_USERS = new ConcurrentHashMap<>();

    private McGrayRelease() {
    }

    static void register(HttpStub server) {
        server.route("/api/upgradeLogin.do", (body, headers, query) -> {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            JSONObject data = new JSONObject();
            data.put("access_token", token);
            JSONObject answer = new JSONObject();
            answer.put("state", "success");
            answer.put("data", data);
            return answer.toJSONString();
        });
        server.route("/kapi/app/mc/getGrayAppGroup", (body, headers, query) -> {
            if (!TOKENS.contains(headers.get("access_token"))) {
                return answer(false, null, "invalid access token");
            }
            String cluster = JSON.parseObject(body).getString("clusterNumber");
            return answer(true, APP_GROUPS.getOrDefault(cluster, new LinkedHashMap<>()), null);
        });
        server.route("/kapi/app/mc/upgradeGrayStrategy", (body, headers, query) -> {
            if (!TOKENS.contains(headers.get("access_token"))) {
                return answer(false, null, "invalid access token");
            }
            JSONObject request = JSON.parseObject(body);
            Map<String, JSONObject> strategies = STRATEGIES.computeIfAbsent(request.getString("datacenterId"), k -> new ConcurrentHashMap<>());
            for (Object item : request.getJSONArray("data")) {
                strategies.put(((JSONObject) item).getString("appGroup"), (JSONObject) item);
            }
            return answer(true, null, null);
        });
        server.route("/kapi/app/mc/updateGrayUserInfo", (body, headers, query) -> {
            JSONObject request = JSON.parseObject(body);
            GRAY_USERS.put(String.valueOf(request.getString("accountId")), request.getJSONArray("userList").toJavaList(String.class));
            return answer(true, null, null);
        });
    }

    private static String answer(boolean success, Object data, String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("data", data);
        answer.put("message", message);
        return answer.toJSONString();
    }

    /** The centre offers the product, with its apps (app id → version), to the cluster. */
    public static void putAppGroup(String cluster, String prodNum, Map<String, String> apps) {
        APP_GROUPS.computeIfAbsent(cluster, k -> new ConcurrentHashMap<>()).put(prodNum, new LinkedHashMap<>(apps));
    }

    /** The strategies that the account sent, by app group. */
    public static Map<String, JSONObject> getStrategies(String accountId) {
        return STRATEGIES.getOrDefault(accountId, new LinkedHashMap<>());
    }

    /** The gray users that the account sent last. */
    public static List<String> getGrayUsers(String accountId) {
        return GRAY_USERS.getOrDefault(accountId, new ArrayList<>());
    }

    /** Forgets the app groups, strategies and gray users. */
    public static void clear() {
        APP_GROUPS.clear();
        STRATEGIES.clear();
        GRAY_USERS.clear();
    }
}
