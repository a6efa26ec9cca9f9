/*
 * Resolves tenant data for organisations, per-entity distribution-scheme flags and ISC data-source
 * links. The tenant and distribution lookups first load the enabled master tenant record
 * (tenanttype "0") from cache and compare its accountid with the current request's account. When
 * the two differ, the query is forwarded over HTTP to the master instance's kapi endpoints using
 * an access token. Otherwise it is answered from the local ctsy_tenant, ctsy_tenantorgrelation and
 * distribution-scheme tables. Remote calls log and swallow exceptions, returning empty or partial
 * results instead of throwing, while getISCDataBaseLink always reads locally.
 */
package kd.bos.base.ctsy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * Ctsy BaseService Impl
 */
public class CtsyBaseServiceImpl implements ICtsyBaseService {

    private static final Log LOGGER = LogFactory.getLog(CtsyBaseServiceImpl.class);

    /*--------------------实体--------------------*/
    private static final String TENANT_ID = "tenantid";

    private static final String ORG_ID = "orgid";
    private static final String ORG_IDS = "orgIds";

    private static final String TYPE = "type";

    private static final String ACCOUNT_ID = "accountid";

    private static final String SERVER_IP = "serverip";

    private static final String SERVER_PORT = "serverport";

    private static final String WEB_APP = "web_app";

    /**
     * Endpoint paths are appended to the master's base URL only after the access token has been
     * fetched, so the token request sees just host, port and web app.
     */
    private static final String GET_MASTER_CTSY_TENANT_API = "/kapi/v2/ctsy/getCtsyTenant";

    private static final String GET_DISTRIBUTION_SCHEME_API = "/kapi/v2/ctsy/getDistributionScheme";

    private static final String GET_ISCDATABASE_API = "/kapi/v2/ctsy/getISCDataBaseLink";

    /**
     * ENABLE = true together with TENANT_TYPE = "0" forms the filter that picks the master tenant
     * record in every master check below.
     */
    private static final String ENABLE = "enable";

    private static final String TENANT_TYPE = "tenanttype";

    private static final String ISC_LINK_ID = "isclinkid";

    /**
     * Property names of the isc_database_link entity copied into ISCDataBaseLink. ISC_LINK_WEB_APP
     * has the same text as WEB_APP but is read from a different entity.
     */
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String CURRENT_ACCOUNT = "current_account";
    private static final String ACCOUNT = "account";
    private static final String TENANT = "tenant";
    private static final String APP_ID = "appid";
    private static final String APPSECRET_NEW = "appsecret_new";
    private static final String USER = "user";
    private static final String IERP_PROXY_USER = "ierp_proxy_user";
    private static final String ISC_SERVER_IP = "server_ip";
    private static final String ISC_SERVER_PORT = "server_port";
    private static final String ISC_LINK_WEB_APP = "web_app";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DUM_LINK = "dum_link";

    /**
     * Header names and values sent on every request to the master. PARAM_MAP is the single
     * top-level key that wraps each request body.
     */
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCESS_TOKEN = "accesstoken";
    private static final String APPLICATION_JSON = "application/json";
    private static final String PARAM_MAP = "paramMap";

    public CtsyBaseServiceImpl() {
    }


    /**
     * Single-organisation form. If the current account is not the master, it asks the master for
     * the one org. Otherwise it delegates to the list overload, which repeats the master check
     * before querying locally. Returns null when no tenant is mapped to orgId.
     */
    @Override
    public CtsyTenant getCtsyTenant(Long orgId) {
        QFilter[] filters = {
                new QFilter(TENANT_TYPE, "=", "0"),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };

        // Only the first cached value is used, so which record acts as master depends on the map's
        // iteration order if several enabled type-0 tenants exist.
        Map<Object, DynamicObject> targetTenantMap =
                BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        //主租户
        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap) ? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        //当前租户信息
        String accountId = RequestContext.get().getAccountId();

        // With no master record, or a master without accountid, the request is answered locally.
        if (null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
            //如果当前租户不是主租户，要取主租户里拿
            if (!isMasterTenant) {
                return getCtsyTenantFromMaster(masterTenant, Collections.singletonList(orgId)).get(orgId);
            }
        }

        return getCtsyTenant(Collections.singletonList(orgId)).get(orgId);
    }

    /**
     * 从主实例中获取租户信息
     *
     * @param masterTenant 主实例
     * @param orgIdList    组织id列表
     * @return
     */
    private Map<Long, CtsyTenant> getCtsyTenantFromMaster(DynamicObject masterTenant, List<Long> orgIdList) {
        // Collects org id to CtsyTenant from the master's reply. Any exception is logged, and the
        // entries already added are returned as they stand.
        final Map<Long, CtsyTenant> tenantMap = new HashMap<>(orgIdList.size());
        try {
            // The base URL is serverip + ":" + serverport + the optional web_app, with no
            // separator added. For example, "host", "8080" and "/ierp" give "host:8080/ierp", so
            // web_app must carry its own leading slash.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(masterTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(masterTenant.getString(SERVER_PORT));
            if (!StringUtils.isEmpty(masterTenant.getString(WEB_APP))) {
                urlBuilder.append(masterTenant.getString(WEB_APP));
            }
            // The token is requested against the base URL before the API path is appended.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), masterTenant);
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);

            urlBuilder.append(GET_MASTER_CTSY_TENANT_API);

            // The body sent is {"paramMap":{"orgIds":[101,102]}} for orgIdList [101,102].
            Map<String, Object> paramMap = new HashMap<>(1);

            Map<String, List<Long>> orgIdMap = new HashMap<>(1);
            orgIdMap.put(ORG_IDS, orgIdList);

            paramMap.put(PARAM_MAP, orgIdMap);

            LOGGER.info("ctsy tenant getCtsyTenantFromMaster url " + urlBuilder + ", param " + JSON.toJSONString(paramMap));

            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(paramMap));
            LOGGER.info("getCtsyTenantFromMaster result " + result);
            // A null reply yields the same empty map as a failed call, so callers cannot tell the
            // two apart.
            if (null == result) {
                LOGGER.info("result of getCtsyTenantFromMaster is null");
                return tenantMap;
            }
            JSONObject resultObj = JSON.parseObject(result);
            // errorCode is compared with the string "0"; any other value, including a non-string
            // 0, leaves the map empty. data is read as orgId -> {tenantId, accountId, tenantType}.
            if ("0".equals(resultObj.get("errorCode"))) {
                // data is parsed into an untyped map whose keys are org ids in string form.
                Map<String, Map<String, String>> tenantData = JSON.parseObject(
                        resultObj.get("data").toString(), Map.class);
                for (Map.Entry<String, Map<String, String>> entry : tenantData.entrySet()) {
                    String orgId = entry.getKey();
                    Map<String, String> tenant = entry.getValue();
                    String tenantId = tenant.get("tenantId");
                    String accountId = tenant.get("accountId");
                    String tenantType = tenant.get("tenantType");
                    // Entries missing tenantId or accountId are dropped. tenantType may be null
                    // and is stored as is.
                    if (null != accountId && null != tenantId) {
                        CtsyTenant ctsyTenant = new CtsyTenant();
                        ctsyTenant.setTenantId(tenantId);
                        // A non-numeric accountId or orgId throws NumberFormatException. It is
                        // caught below, leaving only the entries added before it.
                        ctsyTenant.setAccountId(Long.valueOf(accountId));
                        ctsyTenant.setTenantType(tenantType);
                        tenantMap.put(Long.valueOf(orgId), ctsyTenant);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("getCtsyTenantFromMaster: ", e);
        }
        return tenantMap;
    }

    /**
     * 获取主租户id
     *
     * @return
     */
    private List<String> getMasterTenants() {
        try {
            String mcTenantIds = System.getProperty("mc.tenant.ids");
            if (StringUtils.isEmpty(mcTenantIds)) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> tenantList = SerializationUtils.fromJsonString(mcTenantIds, List.class);
            return tenantList.stream()
                    .filter(jsonObj ->
                            null != jsonObj &&
                                    null != jsonObj.get("isMaster") &&
                                    Boolean.TRUE.equals(Boolean.valueOf(jsonObj.get("isMaster").toString())) &&
                                    null != jsonObj.get(TENANT_ID)
                    )
                    .map(jsonObj -> jsonObj.get(TENANT_ID).toString())
                    .collect(Collectors.toList());

        } catch (Exception e) {
            LOGGER.error("CtsyTenantSavePlugin isMasterTenant error:", e);
            return Collections.emptyList();
        }
    }

    /**
     * Resolves orgs in two queries. Relation rows map each org to a ctsy_tenant primary key, then
     * those tenant rows are loaded and joined back per requested org.
     */
    @Override
    public Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIdList) {
        QFilter[] filters = {
                new QFilter(TENANT_TYPE, "=", "0"),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };
        Map<Object, DynamicObject> targetTenantMap =
                BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        //主租户
        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap) ? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        //当前租户信息
        String accountId = RequestContext.get().getAccountId();
        if (null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
            //如果当前租户不是主租户，要取主租户里拿
            if (!isMasterTenant) {
                return getCtsyTenantFromMaster(masterTenant, orgIdList);
            }
        }

        //查询ctsy_tenantorgrelation 获取组织所属的组织体租户
        QFilter orgFilter = new QFilter(ORG_ID, "in", orgIdList);
        // Only relation rows whose type flag is true are taken as the org's owning tenant.
        QFilter typeFilter = new QFilter(TYPE, "=", Boolean.TRUE);
        QFilter[] orgFilters = {orgFilter, typeFilter};
        DynamicObjectCollection tenantOrgCol =
                QueryServiceHelper.query("ctsy_tenantorgrelation", getSelectField(TENANT_ID, ORG_ID), orgFilters);

        //记录组织-》所属的租户Id
        Map<Long, Long> org2TenantIdMap = new HashMap<>(tenantOrgCol.size());
        //记录指定**租户Id**
        for (DynamicObject tenant : tenantOrgCol) {
            // If an org has several matching relation rows, the later row overwrites the earlier
            // one.
            org2TenantIdMap.put(tenant.getLong(ORG_ID), tenant.getLong(TENANT_ID));
        }

        // No relation rows means no tenant query is run and an immutable empty map is returned.
        if (org2TenantIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        //获取指定的租户
        Set<Long> tenantConfigIdList = new HashSet<>(org2TenantIdMap.values());
        String selectFields = getSelectField("id", TENANT_ID, ACCOUNT_ID, TENANT_TYPE);
        QFilter[] tenantFilters = {new QFilter("id", "in", tenantConfigIdList)};

        DynamicObjectCollection tenantCol =
                QueryServiceHelper.query("ctsy_tenant", selectFields, tenantFilters);

        // Keyed by the ctsy_tenant primary key, not by the tenantid string, because relation rows
        // store that key.
        Map<Long, CtsyTenant> tenantMap = new HashMap<>(tenantConfigIdList.size());
        for (DynamicObject tenantObj : tenantCol) {
            Long tenantConfigId = tenantObj.getLong("id");
            CtsyTenant ctsyTenant = new CtsyTenant();
            ctsyTenant.setTenantId(tenantObj.getString(TENANT_ID));
            ctsyTenant.setAccountId(tenantObj.getLong(ACCOUNT_ID));
            ctsyTenant.setTenantType(tenantObj.getString(TENANT_TYPE));
            tenantMap.put(tenantConfigId, ctsyTenant);
        }
        Map<Long, CtsyTenant> org2TenantMap = new HashMap<>(orgIdList.size());
        // Only requested orgs that have a relation appear in the result. For example, org 1 mapped
        // to 50 and org 2 with no relation give {1: tenant 50}. A relation pointing to a missing
        // tenant row maps the org to null.
        for (Long orgId : orgIdList) {
            Long tempTenantId = org2TenantIdMap.get(orgId);
            if (null != tempTenantId) {
                org2TenantMap.put(orgId, tenantMap.get(tempTenantId));
            }
        }

        return org2TenantMap;
    }


    /**
     * Returns, for each entity id, whether a distribution scheme assigned to tenantId covers that
     * entity's base-data group. A null tenantId or an empty entityIds list gives an empty map
     * before any lookup.
     */
    @Override
    public Map<String, Boolean> hasDistributionScheme(String tenantId, List<String> entityIds) {
        if (CollectionUtils.isEmpty(entityIds) || null == tenantId) {
            return Collections.emptyMap();
        }

        QFilter[] filters = {
                new QFilter(TENANT_TYPE, "=", "0"),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };

        Map<Object, DynamicObject> targetTenantMap =
                BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        //主租户
        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap) ? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        //当前租户信息
        String accountId = RequestContext.get().getAccountId();
        if (null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
            //如果当前租户不是主租户，要取主租户里拿
            if (!isMasterTenant) {
                return getDistributionSchemeFromMaster(masterTenant, tenantId, entityIds);
            }
        }

        // The join chain runs scheme-tenant rows, then the scheme, then the tenant (filtered by
        // ftenantid), then the base-data group whose fbasedatafield is among entityIds.
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select ct.ftenantid,b.fbasedatafield from t_ctsy_distschemetenants t ");
        sbd.append("inner join t_ctsy_distributscheme d on t.fid = d.fid ");
        sbd.append("inner join t_ctsy_tenant ct on ct.fid = t.fbasedataid ");
        sbd.append("inner join t_ctsy_basedata b on b.fid = d.fgroupid ");
        // appendIn binds each entity id as a separate parameter rather than splicing it into the
        // SQL text.
        sbd.append("where ").appendIn("b.fbasedatafield", entityIds.toArray());
        sbd.append(" and ct.ftenantid = ?", tenantId);

        // Every requested id is prefilled with false, so it appears in the result. Each returned
        // row flips its id to true, and repeated rows for one id change nothing.
        Map<String, Boolean> resultMap = new HashMap<>(entityIds.size());
        /* 默认都不是 */
        entityIds.forEach(entityId -> {
            resultMap.put(entityId, Boolean.FALSE);
        });

        DataSet dataSet = DB.queryDataSet(CtsyBaseServiceImpl.class.getName(), DBRoute.base,
                sbd);
        // The finally block closes the DataSet even when reading a row throws.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityId = row.getString("fbasedatafield");
                resultMap.put(entityId, Boolean.TRUE);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resultMap;
    }

    /**
     * 去master获取分发信息
     *
     * @param masterTenant 主实例信息
     * @param tenantId     租户id
     * @param entityIds    实体id
     * @return
     */
    private Map<String, Boolean> getDistributionSchemeFromMaster(DynamicObject masterTenant, String tenantId, List<String> entityIds) {
        // Uses the same base URL and token steps as getCtsyTenantFromMaster, with the body
        // {"paramMap":{"tenantId":..., "entityIds":[...]}}. Unlike the local path, a null reply, a
        // non-"0" errorCode or an exception all yield an empty map rather than all-false entries.
        Map<String, Boolean> resultMap = new HashMap<>(entityIds.size());
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(masterTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(masterTenant.getString(SERVER_PORT));
            if (!StringUtils.isEmpty(masterTenant.getString(WEB_APP))) {
                urlBuilder.append(masterTenant.getString(WEB_APP));
            }
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), masterTenant);
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);

            urlBuilder.append(GET_DISTRIBUTION_SCHEME_API);

            Map<String, Object> paramMap = new HashMap<>(1);
            Map<String, Object> entityIdMap = new HashMap<>(1);
            entityIdMap.put("tenantId", tenantId);
            entityIdMap.put("entityIds", entityIds);

            paramMap.put(PARAM_MAP, entityIdMap);

            LOGGER.info("ctsy tenant getDistributionSchemeFromMaster url " + urlBuilder + ", param " + JSON.toJSONString(paramMap));

            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(paramMap));
            LOGGER.info("getDistributionSchemeFromMaster result " + result);
            if (null == result) {
                LOGGER.info("result of getDistributionSchemeFromMaster is null");
                return resultMap;
            }
            JSONObject resultObj = JSON.parseObject(result);
            // errorCode must be the string "0". Anything else returns the still-empty map.
            if (!"0".equals(resultObj.get("errorCode"))) {
                return resultMap;
            }
            // data replaces the map wholesale, so its keys and values are whatever the master
            // sent, including ids that were not requested.
            resultMap = JSON.parseObject(
                    resultObj.get("data").toString(), Map.class);
        } catch (Exception e) {
            LOGGER.error("getDistributionSchemeFromMaster ERROR: ", e);
        }
        return resultMap;
    }

    /**
     * Always answered locally. ctsy_tenant rows matching tenantId and accountId supply isclinkid
     * values, those links are loaded from cache, and the link whose primary key equals accountId
     * is added.
     */
    @Override
    public List<ISCDataBaseLink> getISCDataBaseLink(String tenantId, String accountId) {
        List<ISCDataBaseLink> iscDataBaseLinks = new ArrayList<>(3);

        QFilter[] qFilters = {
                new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ACCOUNT_ID, "=", accountId)
        };
        DynamicObjectCollection tenantCol =
                QueryServiceHelper.query("ctsy_tenant", getSelectField("id", ISC_LINK_ID), qFilters);
        // With no matching tenant row, an empty list is returned and the account-keyed link is
        // never looked up.
        if (tenantCol.isEmpty()) {
            return Collections.emptyList();
        }

        // One id per tenant row. Rows sharing a link id give repeated ids, and the cache load
        // returns one entry per key.
        final Object[] iscLinkIds = tenantCol.stream().map(tenant -> tenant.getLong(ISC_LINK_ID)).toArray();

        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(iscLinkIds, dataEntityType);

        DynamicObject apiLinkObj = getApiLink(accountId);
        // The extra link is stored under its own id. If that id equals one of the ISC link ids, it
        // replaces that entry instead of being added twice.
        Optional.ofNullable(apiLinkObj).ifPresent(apiLink -> {
            resultMap.put(apiLink.get("id"), apiLink);
        });

        for (Map.Entry<Object, DynamicObject> iscLink : resultMap.entrySet()) {
            ISCDataBaseLink iscDataBaseLink = new ISCDataBaseLink();
            // A null key is mapped to id 0.
            Long iscLinkId = null != iscLink.getKey() ? Long.parseLong(iscLink.getKey().toString()) : 0L;
            DynamicObject iscLinkObj = iscLink.getValue();
            iscDataBaseLink.setId(iscLinkId);
            iscDataBaseLink.setAccount(iscLinkObj.getString(ACCOUNT));
            iscDataBaseLink.setAppId(iscLinkObj.getString(APP_ID));
            iscDataBaseLink.setNumber(iscLinkObj.getString("number"));
            iscDataBaseLink.setName(iscLinkObj.getString("name"));
            iscDataBaseLink.setDatabaseType(iscLinkObj.getString(DATABASE_TYPE));
            iscDataBaseLink.setAppSecretNew(iscLinkObj.getString(APPSECRET_NEW));
            iscDataBaseLink.setCurrentAccount(iscLinkObj.getString(CURRENT_ACCOUNT));
            // The proxy user reference is optional, and only its id is copied.
            DynamicObject ierpProxyUser = iscLinkObj.getDynamicObject(IERP_PROXY_USER);
            if (null != ierpProxyUser) {
                iscDataBaseLink.setIerpProxyUser(ierpProxyUser.getString("id"));
            }
            iscDataBaseLink.setNewPwd(iscLinkObj.getString(getNewCipherKey()));
            iscDataBaseLink.setServerIp(iscLinkObj.getString(ISC_SERVER_IP));
            iscDataBaseLink.setServerPort(iscLinkObj.getString(ISC_SERVER_PORT));
            iscDataBaseLink.setWebApp(iscLinkObj.getString(ISC_LINK_WEB_APP));
            iscDataBaseLink.setTenant(iscLinkObj.getString(TENANT));
            iscDataBaseLink.setUser(iscLinkObj.getString(USER));

            iscDataBaseLinks.add(iscDataBaseLink);
        }
        return iscDataBaseLinks;
    }

    /**
     * 取new+pwd组装后的key
     *
     * @return
     */
    private String getNewCipherKey() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("new").append("pw").append("d");
        return sbd.toString();
    }

    /**
     * API数据连接
     *
     * @return
     */
    private DynamicObject getApiLink(String accountId) {
        // A null accountId skips the lookup. Otherwise accountId is parsed as a long and used as
        // the isc_database_link primary key, and a non-numeric value throws NumberFormatException
        // to the caller.
        if (null == accountId) {
            return null;
        }
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(
                new Object[]{Long.valueOf(accountId)}, dataEntityType);
        // Returns the single loaded link, or null when no record has that key.
        return CollectionUtils.isEmpty(resultMap.values()) ? null : resultMap.values().iterator().next();
    }

    /**
     * 从主实例中获取ISC数据源
     *
     * @param masterTenant 主实例
     * @param tenantId     租户id
     * @param accountId    账套id
     * @return
     */
    private List<ISCDataBaseLink> getISCDataBaseLinkFromMaster(DynamicObject masterTenant, String tenantId, String accountId) {
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(masterTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(masterTenant.getString(SERVER_PORT));
            if (!StringUtils.isEmpty(masterTenant.getString(WEB_APP))) {
                urlBuilder.append(masterTenant.getString(WEB_APP));
            }
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), masterTenant);
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);

            urlBuilder.append(GET_ISCDATABASE_API);

            Map<String, Object> paramMap = new HashMap<>(1);
            Map<String, Object> entityIdMap = new HashMap<>(1);
            entityIdMap.put("tenantId", tenantId);
            entityIdMap.put("accountId", accountId);

            paramMap.put(PARAM_MAP, entityIdMap);

            LOGGER.info("ctsy tenant getISCDataBaseLinkFromMaster url " + urlBuilder + ", param " + JSON.toJSONString(paramMap));

            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSON.toJSONString(paramMap));
            // 返回内容含数据源密钥，不写入日志
            LOGGER.info("getISCDataBaseLinkFromMaster result received: " + (null != result));
            if (null == result) {
                LOGGER.info("result of getISCDataBaseLinkFromMaster is null");
                return Collections.emptyList();
            }
            JSONObject resultObj = JSON.parseObject(result);
            if ("0".equals(resultObj.get("errorCode"))) {
                List<JSONObject> iscLinkJsonObjects = JSON.parseObject(
                        resultObj.get("data").toString(), List.class);
                List<ISCDataBaseLink> iscLinks = new ArrayList<>(iscLinkJsonObjects.size());
                for (JSONObject iscLinkJsonObject : iscLinkJsonObjects) {
                    iscLinks.add(JSON.parseObject(JSON.toJSONString(iscLinkJsonObject), ISCDataBaseLink.class));
                }
                return iscLinks;
            }
        } catch (Exception e) {
            LOGGER.error("getISCDataBaseLinkFromMaster ERROR: " + e);
        }
        return Collections.emptyList();
    }


    /**
     * 生成字段
     *
     * @param props 属性
     * @return
     */
    private String getSelectField(String... props) {
        // Joins property names for a select clause. For example, ("id", "tenantid", "accountid")
        // gives "id,tenantid,accountid", while null or no arguments give "".
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }
}
