/*
 * Before a tenant operation's transaction runs, the tenant records being operated on are pushed to
 * every other deployed tenant environment by HTTP POST, and the operation is cancelled if any
 * target reports failures. beforeExecuteOperationTransaction picks the targets and decodes the
 * secrets on the operation's entities. It then submits one syncTenant task per target to a shared
 * static pool of eight threads and waits on the results in submission order. Each syncTenant call
 * gets an access token from the target through CtsyUtils and posts all records in one JSON body.
 * It returns that target's tenant id mapped to a failure count.
 */
package kd.bos.base.ctsy.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

/**
 * 中台租户信息分发
 */
public class CtsyDistributeConfigPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(CtsyDistributeConfigPlugin.class);

    private static final String ISC_LINK_ID = "isclinkid";

    private static final String TENANT_TYPE = "tenanttype";

    private static final String DEPLOY_STATE = "deploy_state";
    private static final String CTSY_TENANT_SYNC_API = "/kapi/v2/kingdee/ctsy/ctsy_tenant/ctsy_tenant_save";
    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String WEB_APP = "web_app";
    private static final String TENANT_ID = "tenantid";
    private static final String APP_SECRET = "appsecret";
    private static final String CONNECT_TYPE = "connecttype";
    private static final String PWD = CtsyUtils.getCipherKey();
    private static final String APP_ID = "appid";
    private static final String DATA = "data";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCESS_TOKEN = "accesstoken";
    private static final String APPLICATION_JSON = "application/json";
    private static final String STATE = "state";
    private static final String STATE_S = "S";
    /**
     * Static, so the same eight threads serve every invocation of this plugin across all
     * operations in the process.
     */
    public static final  ThreadPool CSTY_BASE_THREAD_POOL =  ThreadPools.newFixedThreadPool("CSTY_BASE_THREAD_POOL_distributeConfig", 8);

    /**
     * Read from JVM system properties once at class load, with defaults 3000 and 30000; both are
     * passed straight to HttpClientUtils.postjson.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3000);
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 30000);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<Long> dataIds = Arrays.stream(e.getDataEntities())
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        if (dataIds.isEmpty()) {
            return;
        }

        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        // Stops early when none of the operated ids resolve to a ctsy_tenant record.
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);

        if (CollectionUtils.isEmpty(tenantMap)) {
            return;
        }
        // Targets must have state S and a deploy_state equal to the loaded resource text, so the
        // match depends on that localized string being what is stored.
        QFilter[] targetFilters = {new QFilter(STATE, "=", STATE_S),
            new QFilter(DEPLOY_STATE, "=", ResManager.loadKDString("已部署", "CtsyDistributeConfigPlugin_0", "bos-base-formplugin"))};
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenant", "id", targetFilters);
        // With no matching rows an empty array is used, and the load below then yields no tenants,
        // which ends the method.
        Object[] targetDataIds = doc.isEmpty() ? new Object[0] : doc.stream().map(tenant -> tenant.getLong("id")).toArray();
        QFilter[] qFilters = {new QFilter("id", "in", targetDataIds)};
        String selectProperties = "id,number,name,status,creatorid,modifierid,enable,createtime,modifytime,masterid,connecttype,serverip,serverport,accountid,tenantid,isclinkid,user,pwd,appid,appsecret,tenanttype,web_app,state,accountnumber,deploy_state";
        DynamicObject[] targetTenants = BusinessDataServiceHelper.load("ctsy_tenant", selectProperties, qFilters);
        if (targetTenants.length == 0) {
            return;
        }
        //前端密码字段为密文，需要解密
        decodeAppSecretAndPWD(e);

        // Targets whose accountid equals the current request's account are skipped, so no request
        // goes to the environment running this operation.
        Long accountId = Long.valueOf(RequestContext.get().getAccountId());
        List<Future<Map<String, Integer>>> futureList = new ArrayList<>(targetTenants.length);
        for (DynamicObject tarTenant : targetTenants) {
            if (tarTenant != null && !accountId.equals(tarTenant.getLong("accountid"))) {
                // Every task receives the same entity array and reads it concurrently.
                Future<Map<String, Integer>> future = CSTY_BASE_THREAD_POOL.submit(() -> syncTenant(tarTenant, e.getDataEntities()));
                futureList.add(future);
            }
        }

        // future.get blocks in submission order, and the first target with failures ends the loop;
        // the remaining futures are neither awaited nor cancelled.
        for (Future<Map<String, Integer>> future : futureList) {
            String tenantId = null;
            try {
                Map<String, Integer> tenantResult = future.get();
                for (Map.Entry<String, Integer> result : tenantResult.entrySet()) {
                    tenantId = result.getKey();
                    Integer failSize = result.getValue();
                    // For example, a task returning {t1=2} cancels the operation with a message
                    // naming t1 and 2 failed records, and a count of 0 passes.
                    if (null != failSize && failSize > 0) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("分发给租户“%1$s”，失败%2$s条。",
                            "CtsyDistributeConfigPlugin_1", "bos-base-formplugin"),
                            tenantId, failSize));
                        return;
                    }
                }
            } catch (InterruptedException ex) {
                log.error("CtsyDistributeConfigPlugin InterruptedException ERROR:" + ex);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("分发给租户“%1$s”，失败%2$s条。",
                    "CtsyDistributeConfigPlugin_1", "bos-base-formplugin"),
                    tenantId, e.getDataEntities().length));
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ex) {
                log.error("CtsyDistributeConfigPlugin ExecutionException ERROR:" + ex);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("分发给租户“%1$s”，失败%2$s条。",
                    "CtsyDistributeConfigPlugin_1", "bos-base-formplugin"),
                    tenantId, e.getDataEntities().length));
                return;
            }
        }

    }

    /**
     * Only non-empty appsecret and password values are decoded; null or empty values are left
     * unchanged. The password property name is whatever CtsyUtils.getCipherKey returns.
     */
    private static void decodeAppSecretAndPWD(BeforeOperationArgs e) {
        DynamicObject[] tenants = e.getDataEntities();
        for (DynamicObject tenant : tenants) {
            String appSecret = tenant.getString(APP_SECRET);
            String pwd = tenant.getString(PWD);
            if (!StringUtils.isEmpty(appSecret)) {
                tenant.set(APP_SECRET, Encrypters.decode(appSecret));
            }
            if (!StringUtils.isEmpty(pwd)) {
                tenant.set(PWD, Encrypters.decode(pwd));
            }
        }
    }

    /**
     * The returned map always holds one entry keyed by the target's tenantid. The value is 0 on
     * success, the reported failCount on partial failure, and tenants.length when the call errors
     * or any exception occurs.
     */
    private Map<String, Integer> syncTenant(DynamicObject tarTenant, DynamicObject[] tenants) {
        Map<String, Integer> resultMap = new ConcurrentHashMap<>(1);
        try {
            // The base URL is serverip, a colon, serverport, and then web_app only when it is
            // non-empty. For example, "host", "8080" and "/ierp" give "host:8080/ierp", and this
            // base without the API path is used for the token request.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(tarTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(tarTenant.getString(SERVER_PORT));
            if (!StringUtils.isEmpty(tarTenant.getString(WEB_APP))) {
                urlBuilder.append(tarTenant.getString(WEB_APP));
            }
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            //调用api
            Map<String, String> header = new HashMap<>(2);
            List<Map<String, Object>> bodyList = new ArrayList<>(tenants.length);
            for (DynamicObject tenant : tenants) {
                Map<String, Object> body = new HashMap<>(20);
                header.put(CONTENT_TYPE, APPLICATION_JSON);
                header.put(ACCESS_TOKEN, accessToken);
                // Each body copies the entity's properties, including the user, password and
                // appsecret values decoded earlier.
                body.put("id", tenant.get("id"));
                body.put("number", tenant.getString("number"));
                body.put("name", tenant.getString("name"));
                body.put("status", tenant.getString("status"));
                body.put("enable", tenant.getString("enable"));
                body.put("createtime", tenant.get("createtime"));
                body.put("modifytime", tenant.get("modifytime"));
                body.put("masterid", tenant.get("masterid"));
                body.put(CONNECT_TYPE, tenant.getString("connecttype"));
                body.put(SERVER_IP, tenant.getString("serverip"));
                body.put(SERVER_PORT, tenant.getString("serverport"));
                body.put(WEB_APP, tenant.getString("web_app"));
                body.put(ACCOUNT_ID, tenant.getString("accountid"));
                body.put(TENANT_ID, tenant.getString("tenantid"));
                body.put(ISC_LINK_ID, tenant.getString(ISC_LINK_ID));
                body.put("user", tenant.get("user"));
                body.put(PWD, tenant.getString(PWD));
                body.put(APP_ID, tenant.getString("appid"));
                body.put(APP_SECRET, tenant.getString(APP_SECRET));
                body.put(ACCOUNT_NUMBER, tenant.getString(ACCOUNT_NUMBER));
                body.put(DEPLOY_STATE, tenant.getString(DEPLOY_STATE));
                body.put(TENANT_TYPE, tenant.getString(TENANT_TYPE));
                bodyList.add(body);
            }

            // The API path is appended directly, so any separator between the base and the path
            // must come from web_app or serverport.
            urlBuilder.append(CTSY_TENANT_SYNC_API);
            Map<String, Object> requestBody = new HashMap<>(1);
            // The request body takes the form {"data":[record, record, ...]}.
            requestBody.put(DATA, bodyList);
            log.info("ctsy tenant sync url " + urlBuilder);
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(requestBody),
                    default_connectionTimeout, default_readTimeout);
            log.info("ctsy tenant sync result " + result);

            JSONObject resultObj = JSON.parseObject(result);
            // errorCode is compared as a string, so a missing code counts as failure of the whole
            // batch.
            if (!"0".equals(resultObj.getString("errorCode"))) {
                resultMap.put(tarTenant.getString(TENANT_ID), tenants.length);
                return resultMap;
            }
            // A missing data object makes the next line throw, which the catch below turns into
            // failure of the whole batch.
            JSONObject dataObj = resultObj.getJSONObject(DATA);
            // For example, a failCount of 3 yields {tenantid=3}.
            if (!"0".equals(dataObj.getString("failCount"))) {
                resultMap.put(tarTenant.getString(TENANT_ID), dataObj.getInteger("failCount"));
                return resultMap;
            }
        } catch (Exception e) {
            log.error("ctsy tenant sync error! ", e);
            resultMap.put(tarTenant.getString(TENANT_ID), tenants.length);
            return resultMap;
        }
        resultMap.put(tarTenant.getString(TENANT_ID), 0);
        return resultMap;
    }

}
