// Stand-in for the host platform's form service: batchInvokeAction replays client calls on an open page, each as the
// client would send it, and gives the client actions that they produced, as JSON.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class FormService {

    private FormService() {
    }

    /** Calls [{"key": toolbar, "methodName": "itemClick", "args": [itemKey, operationKey], …}] on the page. */
    public static String batchInvokeAction(String pageId, String calls) {
        FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new KDException("No page " + pageId);
        }
        List<Map<String, Object>> actions = view.getClientProxy().getActionResult();
        int first = actions.size();
        for (Object o : JSON.parseArray(calls)) {
            JSONObject call = (JSONObject) o;
            if (!"itemClick".equals(call.getString("methodName"))) {
                throw new KDException("Not a client call of the stand-in: " + call.getString("methodName"));
            }
            JSONArray args = call.getJSONArray("args");
            view.itemClick(call.getString("key"), args.getString(0), args.getString(1));
        }
        return JSON.toJSONString(new ArrayList<>(actions.subList(first, actions.size())));
    }

}
