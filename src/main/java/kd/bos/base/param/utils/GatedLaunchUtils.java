/*
 * Sends gated-launch settings to the mc service and reads data back from it. updateGrayAppUserInfo
 * turns gated_launch_user_app records into a request map and posts it with a token from the login
 * endpoint named by the mc.server.url system property. The map holds one entry per app with its
 * app ids, version group and product number, plus the merged user ids on save or enable. Users
 * come both from a record's user field and from the members of its user groups, resolved through
 * GrayUserGroupUtils. Other helpers list all product numbers and fetch the app group for the
 * current cluster.
 */
package kd.bos.base.param.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 灰度相关工具类
 */
public class GatedLaunchUtils {

    private static Log log = LogFactory.getLog(GatedLaunchUtils.class);

    /**
     * 记录应用和用户导入数据
     *
     * @param dynamicObjects  灰度应用数据，删除时为实体本身，其余情况按id重新加载
     * @param operationTypeEnum 本次操作类型
     */
    public static void updateGrayAppUserInfo(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        // Any failure, including a KDException from the mc call, is rewrapped as a KDException
        // with the methodInvocation code.
        try {
            // 如果是新增,用这个方法
            Map<String, Object> resultMap;
            // Save builds its map from the first record only; every other operation type goes
            // through the batch path.
            if (operationTypeEnum == OperationTypeEnum.SAVE) {
                resultMap = getAddMap(dynamicObjects);
            } else {
                resultMap = getBatchOperationMap(dynamicObjects, operationTypeEnum);
            }

            // 调用mc更新灰度策略
            if (resultMap != null) {
                invokeUpgradeGrayStrategy(resultMap);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.methodInvocation, e.getMessage());
        }


    }

    /**
     * 获取添加灰度应用和用户的map,新增灰度用户后处理
     * @param dynamicObjects 轻表单选择的数据
     */
    private static Map<String, Object> getAddMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap(16);

        // 获取前端选择表单实体数据
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Records are reloaded by primary key, so the user and user group collections are read
            // from storage rather than from the passed objects. Only the first loaded record is
            // used, even when several ids are passed.
            List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] gateLaunchObjects = loadGateLaunch(ids);
            //加载数据
            DynamicObject dynamicObject = gateLaunchObjects[0];

            String appIds = dynamicObject.getString("appids");
            String appGroup = dynamicObject.getString("version");
            String prodNum = dynamicObject.getString("displayprod");
            DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) dynamicObject.get("user");
            DynamicObjectCollection userGroupDynamicObjects = (DynamicObjectCollection) dynamicObject.get("usergroup");
            // The set merges explicit users with group members, so a user listed both ways is sent
            // once; ids become strings to match what the group lookup returns.
            Set<String> mergeUsers = new HashSet<>();
            if (userDynamicObjects != null && userDynamicObjects.size() != 0){
                List<String> users = userDynamicObjects.stream().map(item -> String.valueOf(item.getLong("fbasedataid_id"))).collect(Collectors.toList());
                mergeUsers.addAll(users);
            }
            if (userGroupDynamicObjects != null && userGroupDynamicObjects.size() != 0){
                List<Long> groupIdList = userGroupDynamicObjects.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
                Set<String> groupUser =  GrayUserGroupUtils.getMergeUsers(groupIdList);
                mergeUsers.addAll(groupUser);
            }
            String accountid = RequestContext.get().getAccountId();
            resultMap.put("accountId", accountid);

            List<Map<String, Object>> dataMapList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap(16);

            dataMap.put("appIds", appIds);
            dataMap.put("appGroup", appGroup);
            dataMap.put("prodNum", prodNum);
            // The users key is left out, rather than sent empty, when there are no users or group
            // members.
            if (!mergeUsers.isEmpty()){
                dataMap.put("users", mergeUsers);
            }

            dataMapList.add(dataMap);

            // The result holds accountId plus a data list with a single map; datacenterId is added
            // later, when the request is sent.
            resultMap.put("data", dataMapList);
        } else {
            return null;
        }

        return resultMap;
    }

    /**
     * 组装灰度设置数据,用于修改,启用,禁用时的数据组装,放到map中
     *
     * @param dynamicObjects    传入对象
     * @param operationType 本次操作类型
     * @return resultMap
     */
    private static Map<String, Object> getBatchOperationMap(DynamicObject[] dynamicObjects, OperationTypeEnum operationType) {
        DynamicObject[] grayApps = null;
        // 返回map的结果
        Map<String, Object> resultMap = new HashMap(16);

        if (dynamicObjects != null && dynamicObjects.length > 0) {

            // Deleted records are used as passed; other operations reload them by id to get the
            // stored values.
            if (operationType == OperationTypeEnum.DELETE) {
                // 删除时传递过来的参数就是实体,不需要加载了
                grayApps = dynamicObjects;
            } else {
                List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                grayApps = loadGateLaunch(ids);
            }

            if (grayApps != null && grayApps.length > 0) {
                List<Map<String, Object>> dataMapList = new ArrayList<>(grayApps.length);
                for (DynamicObject grayApp : grayApps) {
                    String appIds = grayApp.getString("appids");
                    String appGroup = grayApp.getString("version");
                    String prodNum = grayApp.getString("displayprod"); //产品编号

                    String accountid = RequestContext.get().getAccountId();
                    // Written once per record, with the same tenant id each time.
                    resultMap.put("accountId", accountid);
                    Map<String, Object> dataMap = new HashMap<>(16);

                    dataMap.put("appIds", appIds);
                    dataMap.put("appGroup", appGroup);
                    dataMap.put("prodNum", prodNum);
                    // Only enable sends users; other operation types send the app ids, group and
                    // product number alone.
                    if (operationType == OperationTypeEnum.ENABLE) {
                        //把灰度用户id填入
                        DynamicObjectCollection userObjects = grayApp.getDynamicObjectCollection("user");
                        DynamicObjectCollection userGroupObjects = grayApp.getDynamicObjectCollection("usergroup");
                        Set<String> mergeUsers = new HashSet<>();
                        if (userObjects != null && userObjects.size() > 0) {
                            List<String> users = userObjects.stream().map(item -> String.valueOf(item.getLong("fbasedataid_id"))).collect(Collectors.toList());
                            mergeUsers.addAll(users);
                        }
                        if (userGroupObjects != null && userGroupObjects.size() > 0){
                            List<Long> groupIds = userGroupObjects.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
                            Set<String> groupUsers = GrayUserGroupUtils.getMergeUsers(groupIds);
                            mergeUsers.addAll(groupUsers);
                        }
                        if (!mergeUsers.isEmpty()){
                            dataMap.put("users", mergeUsers);
                        }
                    }

                    dataMapList.add(dataMap);
                }

                resultMap.put("data", dataMapList);

            } else {
                // Null here, as for empty input, tells the caller to skip the mc call.
                return null;
            }

        } else {
            return null;
        }

        return resultMap;
    }

    /**
     * 传入id从GateLaunch实体中查询数据
     *
     * @param ids id
     * @return DynamicObject[]
     */
    public static DynamicObject[] loadGateLaunch(List<Object> ids) {
        // Loads the records whose id is in the list, reading id, enable and the fields the map
        // builders need.
        return BusinessDataServiceHelper.load("gated_launch_user_app",
                getSelectedFields(),
                new QFilter[]{
                        new QFilter("id", "in", ids)
                });
    }

    private static String getSelectedFields() {
        return "id,appids,displayprod,version,user,enable,usergroup";
    }

    /**
     * 查询所有灰度应用的产品编号
     *
     * @return
     */
    public static List<String> listProdNum() {
        // A null filter loads every record, reading only the product number; values come back in
        // load order with duplicates kept.
        DynamicObject[] grayApps = BusinessDataServiceHelper.load("gated_launch_user_app",
                "displayprod",
                null);

        if (grayApps == null || grayApps.length == 0) {
            return new ArrayList<>(0);
        } else {
            return Arrays.stream(grayApps).map(o -> o.getString("displayprod")).collect(Collectors.toList());
        }
    }

    /**
     * 生成mc调用的header
     *
     * @return mc调用的header
     */
    private static Map<String, String> genMCHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        // The same token goes under both header spellings, access_token and accessToken.
        String token = getMCToken();
        headers.put("api", "true");
        headers.put("access_token", token);
        headers.put("accessToken", token);
        return headers;
    }


    private static String getMCToken() {
        // The login URL comes from the mc.server.url system property, so every mc call made here
        // depends on that property.
        String mcUrl = System.getProperty("mc.server.url");
        String api = mcUrl + "/api/upgradeLogin.do";
        Map<String, Object> body = new HashMap();
        body.put("accountId", "");
        String resp = "";
        try {
            resp = HttpClientUtils.postjson(api, null, JSON.toJSONString(body));
            JSONObject json = JSON.parseObject(resp);
            String state = json.getString("state");
            // A state other than success becomes an IOException carrying errorMsg, so it takes the
            // same logging path as a transport failure.
            if (!"success".equals(state)) {
                throw new IOException(String.format(ResManager.loadKDString("请求返回错误[%s]", "GatedLaunchUtils_0", "bos-base-formplugin", new Object[0]), json.getString("errorMsg")));
            }
            // The data field holds a JSON string, so it is parsed a second time before
            // access_token is read.
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (IOException e) {
            // An IOException is logged with the raw response instead of being thrown, and that
            // response text is returned. fastjson parse errors are runtime exceptions and are not
            // caught here.
            log.warn("getMCToken error, resp: {}", resp, e);
            return resp;
        }
    }


    /**
     * 调用mc保存灰度用户
     */
    private static void invokeUpgradeGrayStrategy(Map<String, Object> body) {
        // A new token is requested for every call.
        Map<String, String> headers = genMCHeaders();
        String accountId = RequestContext.get().getAccountId();
        // The caller's map is changed in place to carry the tenant id as datacenterId, and the mc
        // response is not examined.
        body.put("datacenterId", accountId);

        MCApiUtil.getMCAPIInfo("/kapi/app/mc/upgradeGrayStrategy", true, headers, body);
    }

    /**
     * 获得对应集群灰度ap分组
     * @return
     * @throws KDException
     */
    public static Object getGrayAppGroup() throws KDException {

        try {
            // The request pairs the current cluster name with the tenant id, and the raw mc
            // response is returned to the caller.
            String clusterName = Instance.getClusterName();
            String accountId = RequestContext.get().getAccountId();
            Map<String, Object> body = new HashMap<>(2);
            body.put("clusterNumber", clusterName);
            body.put("datacenterId", accountId);
            return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, genMCHeaders(), body);
        } catch (KDException ke) {
            // Only KDException is logged before being rethrown; other runtime exceptions pass
            // through without a log entry.
            log.warn("getGrayAppGroup error:", ke);
            // 调用 mc 可能存在异常，记录日志后继续抛出
            throw ke;
        }
    }
}
