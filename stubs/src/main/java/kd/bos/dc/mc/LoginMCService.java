// Stand-in for the host platform: calls the management centre (system property mc.server.url) over HTTP.
package kd.bos.dc.mc;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    private static String base() {
        String url = System.getProperty("mc.server.url");
        if (url == null) {
            throw new KDException("mc.server.url is not set");
        }
        return url;
    }

    /** POSTs the parameters as JSON to the management centre's path; gives the answer's text. */
    public String callMcApiService(String path, String contentType, Map<String, String> headers, Map<String, Object> params,
                                   int timeoutSeconds) {
        try {
            return HttpClientUtils.postjson(base() + path, headers, JSON.toJSONString(params), timeoutSeconds * 1000, timeoutSeconds * 1000);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Sends the account's gray users ({accountId, userList}) to the management centre. */
    public void updateGrayUserInfo(Map<String, Object> params) {
        kd.bos.dc.utils.MCApiUtil.getMCAPIInfo("/kapi/app/mc/updateGrayUserInfo", true, null, params);
    }
}
