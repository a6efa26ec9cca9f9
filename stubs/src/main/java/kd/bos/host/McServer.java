// Stand-in for the management centre (an outside server that the code calls at the setting mc.server.url):
// a small HTTP server on 127.0.0.1, port from the setting mc.server.port (0: any free port). Starting it sets
// mc.server.url when that is not set already.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;

public final class McServer {

    private static HttpStub server;

    private McServer() {
    }

    /** Starts the server once; gives its address. */
    public static synchronized String start() {
        if (server == null) {
            server = new HttpStub(Integer.parseInt(HostConfig.get("mc.server.port", "0")));
            McGrayRelease.register(server);
            server.route("/kapi/app/mc/GetDbInstanceListService", (body, headers, query) -> dbInstanceList(body));
            if (System.getProperty("mc.server.url") == null) {
                System.setProperty("mc.server.url", HostConfig.get("mc.server.url", server.url()));
            }
        }
        return server.url();
    }

    /** The routes of the data centre {"dataCenterId"}: {"errorcode": 100, "data": [{"number": route, "name": route}]}. */
    private static String dbInstanceList(String body) {
        JSONArray data = new JSONArray();
        for (DBInstance instance : AccountUtils.getAccountById(JSON.parseObject(body).getString("dataCenterId")).getDBInstanceList()) {
            JSONObject route = new JSONObject();
            route.put("number", instance.getRouteKey());
            route.put("name", instance.getRouteKey());
            data.add(route);
        }
        JSONObject answer = new JSONObject();
        answer.put("errorcode", 100);
        answer.put("data", data);
        return answer.toJSONString();
    }
}
