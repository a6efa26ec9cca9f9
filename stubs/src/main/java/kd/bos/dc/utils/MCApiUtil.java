// Stand-in for the host platform: calls a management-centre API (system property mc.server.url) over HTTP and gives
// the data of its answer ({"success":…, "data":…, "message":…}); a failed answer is a KDException.
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;

public class MCApiUtil {

    private MCApiUtil() {
    }

    /** POSTs the body as JSON with the headers; the stand-in always posts, whatever isPost says. */
    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> headers, Map<String, Object> body) {
        JSONObject answer = JSON.parseObject(LoginMCService.create().callMcApiService(path, "application/json", headers, body, 30));
        if (answer == null || !answer.getBooleanValue("success")) {
            throw new KDException(answer == null ? "empty answer from " + path : answer.getString("message"));
        }
        return answer.get("data");
    }
}
