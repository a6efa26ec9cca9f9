// Stand-in for the collaboration service that hands out the secrets of a work circle (POST /api/support/oksystem,
// form-encoded eid, appId, exchangeBody): a small HTTP server on 127.0.0.1, port from the setting yzj.server.port
// (0: any free port). It decrypts the exchange body (Base64 of DES over {accountNo, password}) with the key
// eid + "$" + the setting yzj.des.keysuffix, checks the account against those it holds and answers errorCode 100
// with the circle's group secrets and app secret, or 3001 for a wrong account or password.
package kd.bos.host;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.utils.DESUtils;

public final class YzjServer {

    private static final class Account {
        final String password;
        final Map<String, String> groupSecrets;
        final String appSecret;

        Account(String password, Map<String, String> groupSecrets, String appSecret) {
            this.password = password;
            this.groupSecrets = groupSecrets;
            this.appSecret = appSecret;
        }
    }

    private static HttpStub server;
    /** eid + "/" + account number → account. */
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    private YzjServer() {
    }

    /** Starts the server once; gives its address. */
    public static synchronized String start() {
        if (server == null) {
            server = new HttpStub(Integer.parseInt(HostConfig.get("yzj.server.port", "0")));
            server.route("/api/support/oksystem", (body, headers, query) -> oksystem(form(body)));
        }
        return server.url();
    }

    /** The service holds the account of the work circle, with the circle's group secrets (alias → secret). */
    public static void addAccount(String eid, String accountNo, String password, Map<String, String> groupSecrets, String appSecret) {
        ACCOUNTS.put(eid + "/" + accountNo, new Account(password, new HashMap<>(groupSecrets), appSecret));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String oksystem(Map<String, String> form) {
        String eid = form.get("eid");
        String key = eid + "$" + HostConfig.get("yzj.des.keysuffix", "");
        JSONObject credentials = JSON.parseObject(new String(DESUtils.decrypt(Base64.getDecoder().decode(form.get("exchangeBody")), key),
                StandardCharsets.UTF_8));
        Account account = ACCOUNTS.get(eid + "/" + credentials.getString("accountNo"));
        JSONObject answer = new JSONObject();
        if (account == null || !account.password.equals(credentials.getString("password"))) {
            answer.put("errorCode", 3001);
            answer.put("error", "wrong account or password");
            return answer.toJSONString();
        }
        JSONArray secrets = new JSONArray();
        for (Map.Entry<String, String> e : account.groupSecrets.entrySet()) {
            JSONObject secret = new JSONObject();
            secret.put("alias", e.getKey());
            secret.put("secret", e.getValue());
            secrets.add(secret);
        }
        JSONObject appSecret = new JSONObject();
        appSecret.put("appSecret", account.appSecret);
        JSONObject data = new JSONObject();
        data.put("resGroupSecrets", secrets);
        data.put("sysAppSecret", appSecret);
        answer.put("errorCode", 100);
        answer.put("data", data);
        return answer.toJSONString();
    }
}
