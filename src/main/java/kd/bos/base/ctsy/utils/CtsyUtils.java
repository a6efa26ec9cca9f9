/*
 * Helpers for distributing triggers to tenants. They read a bundled tenant config file, and they
 * find and save ctsy_dist_trigger rows, each of which links a distribution scheme, a tenant, an
 * isc data id and a trigger type to an isc_data_copy_trigger. They also copy filter and parameter
 * entries from a scheme onto a trigger. Trigger numbers and names are built from a random
 * 10-character prefix plus scheme and tenant values. Remote tenants are reached over HTTP:
 * getAccessToken turns app credentials into an app token and then an access token, and
 * getAccountItems lists a tenant's accounts as combo items. All members are static and share no
 * mutable state.
 */
package kd.bos.base.ctsy.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.field.ComboItem;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.mservice.form.auditlog.LoginResult;
import kd.bos.mservice.form.auditlog.TokenResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.HttpClientUtils;

public class CtsyUtils {

    private static final Log log = LogFactory.getLog(CtsyUtils.class);
    // 目标云租户信息配置文件 key 为number值
    private static final String CTSY_TENANT_CONFIG = "/resources/ctsy_tenant_config.txt";
    private static final String FILTER_ENTRIES = "filter_entries";
    private static final String TOKEN_URL = "/api/getAppToken.do";
    private static final String LOGIN_URL = "/api/login.do";
    /**
     * Upper bounds on the length of generated trigger numbers and names; getTriggerNumber and
     * getTriggerName cut any longer value down.
     */
    private static final int TRIGGER_NUMBER_MAX_LENGTH = 60;
    private static final int TRIGGER_NAME_MAX_LENGTH = 50;

    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String WEB_APP = "web_app";
    private static final String CTSY_TENANT_QUERY_URL = "/auth/getAllDatacenters.do";

    private static final String DIST_ID = "distid";
    private static final String TENANT_ID = "tenantid";
    private static final String ISC_DATA_ID = "iscdataid";
    private static final String TRIGGER_TYPE = "trigger_type";

    private static final String TRIGGER_ID = "triggerid";
    private static final String CREATOR = "creator";
    private static final String MUL_TENANT_ID = "multenantid";
    /**
     * setParams uses this type to pick which distribution trigger supplies the parameter list.
     */
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";


    /**
     * 获取目标云租户配置
     */
    public static Map<String, String> getCtsyTenantConfig() {
        // Any failure returns the entries read so far. A missing resource makes the reader
        // constructor throw, so the caller then gets an empty map rather than an exception.
        Map<String, String> configMap = new HashMap<>(5);
        try (InputStream in = CtsyUtils.class.getResourceAsStream(CTSY_TENANT_CONFIG);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the text before the first "-" is the key and the text between the first and
                // second "-" is the value; anything after a second "-" is dropped. A line without
                // both, such as a blank or comment line, holds no entry and is skipped. A repeated
                // key keeps its last value.
                if (line.split("-").length < 2) {
                    continue;
                }
                String name = line.split("-")[0];
                String value = line.split("-")[1];
                configMap.put(name, value);
            }
        } catch (Exception e) {
            return configMap;
        }
        return configMap;
    }

    /**
     * Loads the isc_data_source row whose dblink field equals linkId; findLinkSource below runs
     * the same query.
     */
    public static DynamicObject getLinkSource(Long linkId) {
        QFilter[] filters = {new QFilter("dblink", "=", linkId)};
        return BusinessDataServiceHelper.loadSingle("isc_data_source", filters);
    }

    public static DynamicObject findLinkSource(Long linkId) {
        QFilter[] filters = {new QFilter("dblink", "=", linkId)};
        return BusinessDataServiceHelper.loadSingle("isc_data_source", filters);
    }

    public static DynamicObject findTrigger(Long triggerId) {
        return BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
    }


    // 查询分发方案关联的租户id
    public static List<Long> findTenantIds(DynamicObject distributObject){
        // Reads the scheme's multi-select tenant table directly by scheme id, with the id bound as
        // a parameter. A scheme with no tenants gives an empty list.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fbasedataid from T_ctsy_distSchemeTenants where ")
                .append("fid = ?", new Object[]{distributObject.getLong("id")});
        return DB.query(DBRoute.basedata,builder, rs -> {
            List<Long> tenantIds = new ArrayList<>(10);
            while (rs.next()){
                tenantIds.add(rs.getLong("fbasedataid"));
            }
            return tenantIds;
        });
    }



    /**
     * Returns an empty list, never null, when the scheme has no tenant rows.
     */
    public static List<DynamicObject> findTenants(DynamicObject distObject) {
        DynamicObjectCollection collection = distObject.getDynamicObjectCollection(MUL_TENANT_ID);
        if (CollectionUtils.isEmpty(collection)) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> tenantList = new ArrayList<>(collection.size());
        for (DynamicObject mulObj : collection) {
            // 多选基础资料行的第二个属性为租户对象
            DynamicObject tenantObject = (DynamicObject) mulObj.get(1);
            if (null == tenantObject) {
                continue;
            }
            tenantList.add(tenantObject);
        }
        return tenantList;
    }


    /**
     * 根据分发主键、租户id、分发数据id和触发器类型定位唯一触发器id
     */
    public static Long findTriggerId(Long distId, Long tenantId, Long iscId, String triggerType) {
        // All four keys are needed to pin a single trigger type. findTriggers drops the type
        // filter and so returns the rows of every type.
        QFilter[] filters = new QFilter[]{
                new QFilter(DIST_ID, "=", distId),
                new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ISC_DATA_ID, "=", iscId),
                new QFilter(TRIGGER_TYPE, "=", triggerType),
        };
        DynamicObject[] distTriggers = BusinessDataServiceHelper.load("ctsy_dist_trigger", getSelectField("id", "triggerid"), filters);
        if (null == distTriggers || distTriggers.length == 0) {
            // 0L stands for "not found" rather than null. setParams treats 0 the same way as a
            // missing id.
            return 0L;
        }
        // Rows whose triggerid reference is empty are passed over, and the first row holding a
        // trigger wins.
        for (DynamicObject object : distTriggers) {
            DynamicObject triggerObj = (DynamicObject) object.get("triggerid");
            if (null != triggerObj) {
                return triggerObj.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取指定分发主键、租户id、分发数据id的所有触发器
     */
    public static List<DynamicObject> findTriggers(Long distId, Long tenantId, Long iscId) {
        List<DynamicObject> triggerList = new ArrayList<>(4);
        QFilter[] filters = new QFilter[]{
            new QFilter(DIST_ID, "=", distId),
            new QFilter(TENANT_ID, "=", tenantId),
            new QFilter(ISC_DATA_ID, "=", iscId)

        };
        // The returned rows hold only these properties, so callers reading any other field of a
        // distribution trigger will not find it loaded.
        String selectFields = getSelectField("id", "number", "name", "distid", "tenantid", "iscdataid", "triggerid");
        DynamicObject[] triggerArr = BusinessDataServiceHelper.load("ctsy_dist_trigger", selectFields, filters);
        if (null == triggerArr || 0 == triggerArr.length) {
            return triggerList;
        }
        for (DynamicObject triggerObj : triggerArr) {
            if (null != triggerObj) {
                triggerList.add(triggerObj);
            }
        }
        return triggerList;
    }


    /**
     * 保存触发器
     */
    public static void saveTrigger(Long distId, Long tenantId, Long iscId, String triggerType, Long triggerId) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("ctsy_dist_trigger");
        // A row already kept for this scheme, tenant, integration scheme and type, whose trigger has
        // been deleted, is updated to the new trigger rather than joined by a second row.
        DynamicObject distTrigger = BusinessDataServiceHelper.loadSingle("ctsy_dist_trigger", new QFilter[]{
                new QFilter(DIST_ID, "=", distId), new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ISC_DATA_ID, "=", iscId), new QFilter(TRIGGER_TYPE, "=", triggerType)});
        if (null == distTrigger) {
            distTrigger = new DynamicObject(dataEntityType);
        }
        distTrigger.set(DIST_ID, distId);
        distTrigger.set(TRIGGER_TYPE, triggerType);
        distTrigger.set(TENANT_ID, tenantId);
        distTrigger.set(ISC_DATA_ID, iscId);
        distTrigger.set(TRIGGER_ID, triggerId);
        // The creator is reset to the current request user on every save, including when an
        // existing row is updated. The save result is not checked.
        distTrigger.set(CREATOR, BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        OperationServiceHelper.executeOperate("save", "ctsy_dist_trigger", new DynamicObject[]{distTrigger}, OperateOption.create());
    }

    /**
     * 触发器的启用、禁用、删除
     */
    public static boolean triggerOperate(DynamicObject triggerObject, String operationKey) {
        // Uses operationKey as the method name on the remote ISCDataCopyService, so it must match
        // one of that service's operations, such as enable, disable or delete. The trigger's
        // number is the only argument.
        try {
            DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", operationKey, new Object[]{triggerObject.getString("number")});
            return true;
        } catch (Exception e) {
            // Any failure of the remote call, whatever its cause, becomes false, so callers learn
            // only whether the call succeeded.
            return false;
        }
    }

    /**
     * 设置过滤条件
     */
    public static void setFilters(DynamicObject distObject, DynamicObject triggerObject) {
        DynamicObjectCollection filtersEntry = triggerObject.getDynamicObjectCollection(FILTER_ENTRIES);
        // The target entries are cleared first, so the trigger ends up with exactly the scheme's
        // filter rows and a repeated call does not duplicate them.
        filtersEntry.clear();
        DynamicObjectCollection collection = (DynamicObjectCollection) distObject.get(FILTER_ENTRIES);
        DynamicObjectType entryType = filtersEntry.getDynamicObjectType();
        // Each field is copied as a string, row by row in the scheme's order, which keeps the
        // bracket and link columns lined up as the scheme defines them.
        for (DynamicObject filter : collection) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("filter_left_bracket",filter.getString("filter_left_bracket"));
            item.set("filter_column",filter.getString("filter_column"));
            item.set("filter_label",filter.getString("filter_label"));
            item.set("filter_compare",filter.getString("filter_compare"));
            item.set("filter_value_fixed",filter.getString("filter_value_fixed"));
            item.set("filter_right_bracket",filter.getString("filter_right_bracket"));
            item.set("filter_link",filter.getString("filter_link"));
            filtersEntry.add(item);
        }
    }

    /**
     * 设置参数
     */
    public static void setParams(Long distributeId, DynamicObject triggerObject) {
        // Each early return happens before the trigger's entries are cleared. A null or 0 id, no
        // event trigger, or a missing isc trigger therefore leaves the current parameters
        // untouched.
        if (null == distributeId || distributeId.equals(0L)) {
            return;
        }
        QFilter[] qFilters = {
                new QFilter("distid", "=", distributeId),
                new QFilter("trigger_type", "=", TRIGGER_TYPE_EVENT)
        };
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query("ctsy_dist_trigger", "triggerid", qFilters);
        if (distTriggerCol.isEmpty()) {
            return;
        }
        // With more than one event trigger for the scheme, the first returned row is taken as the
        // source.
        DynamicObject distributeTrigger = distTriggerCol.get(0);
        Long triggerId = distributeTrigger.getLong("triggerid");
        DynamicObject iscTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        if (null == iscTrigger) {
            return;
        }
        DynamicObjectCollection iscParamsCol = (DynamicObjectCollection) iscTrigger.get(PARAMS_ENTRY_ENTITY);

        DynamicObjectCollection paramsEntry = triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        paramsEntry.clear();
        DynamicObjectType entryType = paramsEntry.getDynamicObjectType();
        for (DynamicObject paramObj : iscParamsCol) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("params_name",paramObj.getString("params_name"));
            item.set("params_label",paramObj.getString("params_label"));
            item.set("params_data_type",paramObj.getString("params_data_type"));
            item.set("params_value",paramObj.getString("params_value"));
            paramsEntry.add(item);
        }
    }

    /**
     * Unlike setParams, this copies parameters straight from the scheme object. It clears the
     * trigger's entries even when the scheme has none, leaving them empty.
     */
    public static void saveParams(DynamicObject distObject, DynamicObject triggerObject){
        DynamicObjectCollection collection = (DynamicObjectCollection) distObject.get(PARAMS_ENTRY_ENTITY);
        DynamicObjectCollection paramsEntry = triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        paramsEntry.clear();
        if(!CollectionUtils.isEmpty(collection)){
            DynamicObjectType entryType = paramsEntry.getDynamicObjectType();
            for (DynamicObject paramObj : collection) {
                DynamicObject item = new DynamicObject(entryType);
                item.set("params_name",paramObj.getString("params_name"));
                item.set("params_label",paramObj.getString("params_label"));
                item.set("params_data_type",paramObj.getString("params_data_type"));
                item.set("params_value",paramObj.getString("params_value"));
                paramsEntry.add(item);
            }
        }
    }

    /**
     * 获取本机服务器地址
     */
    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Returns null when the local host name cannot be resolved, so callers must handle a
            // missing address.
            return null;
        }
    }


    /**
     * 获取token
     */
    public static String getAccessToken(String url, DynamicObject tarTenant) throws Exception {
        // The stored app secret is decoded before sending. Values are joined straight into the
        // JSON text, so each field reaches the token service exactly as stored.
        String tokenParam = "{\"appId\": \"" + tarTenant.getString("appid") + "\"," +
                "\"appSecuret\": \"" + Encrypters.decode(tarTenant.getString("appsecret")) + "\"," +
                "\"tenantid\": \"" + tarTenant.getString("tenantid") + "\"," +
                "\"accountId\": \"" + tarTenant.getString("accountid") + "\"," +
                "\"language\": \"zh_CN\"}";
        String result = HttpClientUtils.postjson(url + TOKEN_URL, null, tokenParam);
        TokenResult tokenResult = JSONObject.parseObject(result, TokenResult.class);
        // Without a non-empty app token, the login step cannot run, so the method stops with an
        // error.
        if (tokenResult.getData() == null || tokenResult.getData().getApp_token() == null || StringUtils.isEmpty(tokenResult.getData().getApp_token())) {
            throw new KDException(BosErrorCode.methodInvocation, "no accessToken returned");
        }
        String appToken = tokenResult.getData().getApp_token();
        //根据app_token来实现登录，通过获得的用户token来调用登录接口
        String accessTokenParam = "{\"apptoken\": \"" + appToken + "\"," +
                "\"user\": \"administrator\"," +
                "\"logintype\": \"2\"," +
                "\"usertype\":" + "\"UserName\",\"appSecuret\":" +
                " \"" + Encrypters.decode(tarTenant.getString("appsecret")) + "\"," +
                "\"tenantid\": \"" + tarTenant.getString("tenantid") + "\"," +
                "\"accountId\": \"" + tarTenant.getString("accountid") + "\"," +
                "\"language\": \"zh_CN\"}";
        String accessTokenResult = HttpClientUtils.postjson(url + LOGIN_URL, null, accessTokenParam);
        LoginResult accessData = JSONObject.parseObject(accessTokenResult, LoginResult.class);
        // As with the app token, a login that returns no access token stops here with an error.
        if (accessData == null || accessData.getData() == null || StringUtils.isEmpty(accessData.getData().getAccess_token())) {
            throw new KDException(BosErrorCode.methodInvocation, "no accessToken returned");
        }
        return accessData.getData().getAccess_token();
    }


    /**
     * 生成触发器随机唯一编码
     */
    public static String getRandomNumber() {
        // Each call draws a fresh id, so getTriggerNumber and getTriggerName called separately get
        // different prefixes.
        long id = IDService.get().genLongId();
        String digital = "ABCDEFGHIJKLMN123456789OPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        // Ten rounds use the low 50 bits of the id, five bits per character; each 5-bit value from
        // 0 to 31 indexes the alphabet. For example, a low group of 00011 gives index 3, which is
        // 'D'.
        for (int i = 0; i < 10; i++) {
            int d = (int) (id & 0x1f);
            sb.append(digital.charAt(d));
            id = id >> 5;
        }
        return sb.toString();
    }


    /**
     * 读取触发器的cron时间
     */
    public static String getCronVal(String interval) {
        // Maps an interval code to a Quartz-style cron expression, with seconds first and '?' for
        // the unused day field. Codes 1, 2, 3, 5 and 10 read as runs per hour; for example, "3"
        // runs every 20 minutes and "10" every 6.
        if ("1".equals(interval)) {
            return "0 0 * * * ?";
        }
        if ("2".equals(interval)) {
            return "0 0/30 * * * ?";
        }
        if ("3".equals(interval)) {
            return "0 0/20 * * * ?";
        }
        if ("5".equals(interval)) {
            return "0 0/12 * * * ?";
        }
        if ("10".equals(interval)) {
            return "0 0/6 * * * ?";
        }
        // "d1" and "d" both run daily at 01:00, and "w" runs Mondays at 01:00. Any other code, or
        // null, returns null.
        if ("d1".equals(interval)) {
            return "0 0 1 ? * *";
        }
        if ("d".equals(interval)) {
            return "0 0 1 ? * *";
        }
        if ("w".equals(interval)) {
            return "0 0 1 ? * MON";
        }
        return null;
    }


    /**
     * 拼装触发器的number
     */
    public static String getTriggerNumber(DynamicObject distObject, DynamicObject tenantObject, String triggerType) {
        String randomNumber = getRandomNumber();
        // The result is the random prefix, type, scheme number and tenant number joined by
        // underscores, such as "ABCDEFGHIJ_event_S01_T01". Cutting keeps the start, so the random
        // prefix and type survive while the tenant part may be lost.
        String triggerNumber = randomNumber + "_" + triggerType
                + "_" + distObject.getString("number") + "_"
                + tenantObject.getString("number");
        if (triggerNumber.length() > TRIGGER_NUMBER_MAX_LENGTH) {
            triggerNumber = triggerNumber.substring(0, TRIGGER_NUMBER_MAX_LENGTH - 1);
        }
        return triggerNumber;
    }

    /**
     * 拼装触发器的名称
     */
    public static String getTriggerName(DynamicObject distObject, DynamicObject tenantObject, String triggerType) {
        String randomNumber = getRandomNumber();
        // Built like the number, but from the scheme and tenant names and with the shorter name
        // limit.
        String triggerName = randomNumber + "_" + triggerType
                + "_" + distObject.getString("name") + "_"
                + tenantObject.getString("name");
        if (triggerName.length() > TRIGGER_NAME_MAX_LENGTH) {
            triggerName = triggerName.substring(0, TRIGGER_NAME_MAX_LENGTH - 1);
        }
        return triggerName;
    }

    /**
     * 获取租户下的账套信息
     */
    public static ArrayList<ComboItem> getAccountItems(DynamicObject tenantObject) {
        String serverIp = tenantObject.getString(SERVER_IP);
        String serverPort = tenantObject.getString(SERVER_PORT);
        String webApp = tenantObject.getString(WEB_APP);
        ArrayList<ComboItem> items = new ArrayList<>(10);
        // Without both an IP and a port, no URL can be built, so an empty list is returned without
        // any request.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(serverIp) || kd.bos.dataentity.utils.StringUtils.isEmpty(serverPort)) {
            return items;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(serverIp);
        urlBuilder.append(":");
        urlBuilder.append(serverPort);
        // webApp is appended with no separator and must carry its own leading slash. For example,
        // "host", "8080" and "/ierp" give "host:8080/ierp/auth/getAllDatacenters.do".
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(webApp)) {
            urlBuilder.append(webApp);
        }
        urlBuilder.append(CTSY_TENANT_QUERY_URL);
        try {
            String result = HttpClientUtils.get(urlBuilder.toString());
            log.debug("getAllDatacenters result " + result);

            if (kd.bos.dataentity.utils.StringUtils.isEmpty(result)) {
                return items;
            }
            // The response is read as a JSON array of objects, each of which becomes a combo item
            // with accountName as the caption and accountId as the value.
            JSONArray resp = JSONObject.parseArray(result);
            Iterator<Object> accounts = resp.iterator();
            while (accounts.hasNext()) {
                JSONObject account = (JSONObject) accounts.next();
                String accountId = account.getString("accountId");
                String accountName = account.getString("accountName");
                ComboItem item = new ComboItem(new LocaleString(accountName), accountId);
                items.add(item);
            }

        } catch (Exception e) {
            // Errors in the request or in parsing are logged rather than thrown, and the items
            // added before the failure are returned.
            log.warn("getAllDatacenters error " + e.getMessage());
            return items;
        }
        return items;
    }

    /**
     * Joins property names with commas, so ("id", "triggerid") gives "id,triggerid". No names
     * gives an empty string.
     */
    private static String getSelectField(String... props) {
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    public static String getCipherKey() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("p").append("w").append("d");
        return sbd.toString();
    }

}
