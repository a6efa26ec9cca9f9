/*
 * Web API plugin that deletes the gated_launch_user_app records whose version equals the request's
 * appGroup value. It answers with an ApiResult in every case: success with no data, or a failure
 * carrying the error message.
 */
package kd.bos.base.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class GatedLaunchAppApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(GatedLaunchAppApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        try {
            String appGroup = (String) map.get("appGroup");
            // An empty appGroup is rejected before any delete is built; the exception is caught
            // below and reported like any other failure.
            if (StringUtils.isEmpty(appGroup)) {
                throw new IllegalArgumentException("input param appGroup is empty.");
            }
            DeleteServiceHelper.delete("gated_launch_user_app", new QFilter[]{new QFilter("version", "=", appGroup)});
            return ApiResult.success(null);
        } catch (Exception e) {
            // Casting errors, the empty-parameter check and delete failures all end here, so the
            // method returns a result instead of throwing.
            logger.warn("clean gray user failed", e);
            return ApiResult.fail(String.format("clean gray user failed, %s", e.getMessage()));
        }
    }
}
