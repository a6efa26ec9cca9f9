/*
 * Runs before the save transaction of cross-tenant setting records. It rejects users who are not
 * administrators and any second company-type tenant. For each saved tenant it then encodes the
 * tenant's secrets in place and creates or updates integration database-link records and their
 * data sources. Control runs from beforeExecuteOperationTransaction to saveIsvLink, which calls
 * presetTenant and then updateIscApiLink and/or updateIsvIerpLink, depending on the tenant type
 * and on whether the current account is the enabled company tenant's account. Each successful link
 * save is followed by updateIscSource. presetTenant must run first, because the link builders read
 * the secrets back through Encrypters.decode.
 */
package kd.bos.base.ctsy.opplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 跨租户设置保存操作插件
 *
 */
public class CtsyTenantSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(CtsyTenantSavePlugin.class);

    /**
     * 外部关联的ID
     */
    private static final String ISC_LINK_ID = "isclinkid";

    /**
     * 租户类型（0:集团租户）
     */
    private static final String TENANT_TYPE = "tenanttype";

    /**
     * 集团租户类型
     */
    private static final String TENANT_TYPE_COMPANY = "0";

    /**
     * 应用ID
     */
    private static final String APPID = "appid";

    /**
     * 保存
     */
    private static final String SAVE = "save";

    /**
     * 状态
     */
    private static final String STATE = "state";

    /**
     * 账套号
     */
    private static final String ACCOUNT_NUMBER = "accountnumber";

    /**
     * 帐套ID
     */
    private static final String ACCOUNT_ID = "accountid";

    /**
     * IP服务器地址
     */
    private static final String SERVER_IP = "serverip";

    /**
     * IP服务器端口
     */
    private static final String SERVER_PORT = "serverport";

    /**
     * Web应用名
     */
    private static final String WEB_APP = "web_app";

    /**
     * 租户Id
     */
    private static final String TENANT_ID = "tenantid";

    /**
     * 应用密钥
     */
    private static final String APP_SECRET = "appsecret";

    /**
     * http://
     */
    private static final String HTTP_TEXT = "http://";

    /**
     * https://
     */
    private static final String HTTPS_TEXT = "https://";

    /**
     * 连接编码长度
     */
    private static final int LINK_NUMBER_MAX_LENGTH = 30;

    /**
     * 连接名称长度
     */
    private static final int LINK_NAME_MAX_LENGTH = 50;

    /**
     * 用户密码
     */
    private static final String USER_PWD = CtsyUtils.getCipherKey();

    /**
     * HTTP 或 HTTPS
     */
    private static final String HTTP_PROTOCAL_TYPE = "http_protocal";

    /**
     * HTTP 协议类型
     */
    private static final String PROTOCAL_HTTP = "http";

    /**
     * HTTPS 协议类型
     */
    private static final String PROTOCAL_HTTPS = "https";

    /**
     * 数据库类型
     */
    private static final String DATABASE_TYPE = "database_type";

    /**
     * iERP引入连接
     */
    private static final String DATABASE_TYPE_IERP = "ierp";

    /**
     * IERP-API2.0(AccessToken)
     */
    private static final String DATABASE_TYPE_API = "IERP-API2.0(AccessToken)";

    /**
     * 服务器 IP 地址
     */
    private static final String ISC_SERVER_IP = "server_ip";

    /**
     * 服务器端口
     */
    private static final String ISC_SERVER_PORT = "server_port";

    /**
     * 连接帐套
     */
    private static final String ISC_ACCOUNT = "account";

    /**
     * 连接租户
     */
    private static final String ISC_TENANT = "tenant";

    /**
     * 应用密钥
     */
    private static final String ISC_APP_SECRET = "appsecret_new";

    /**
     * 连接密码
     */
    private static final String ISC_PWD = getNewCipherKey();

    /**
     * IERP代理用户
     */
    private static final String IERP_PROXY_USER = "ierp_proxy_user";

    /**
     * 用户账户
     */
    private static final String BOS_USER = "bos_user";

    /**
     * 用户账户
     */
    private static final String USERNAME = "username";

    /**
     * 连接类型
     */
    private static final String CONNECT_TYPE = "connecttype";

    /**
     * 是否有权限
     */
    private static final String IS_HAS_RIGHT = "ishasright";

    /**
     * 是否有权限值-是
     */
    private static final String IS_HAS_RIGHT_TRUE = "true";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The base handler runs before any check, so its work happens even when this plugin later
        // cancels the operation.
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty batch returns with no permission check and no link work.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 只允许管理员操作
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            // The cancel message and flag are set together, and the return stops before any tenant
            // in the batch is processed.
            args.setCancelMessage(ResManager.loadKDString("只有管理员才可以操作租户。", "CtsyTenantSavePlugin_0",
                    "bos-base-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // The key is compared case-insensitively with "save" for each tenant, so other operations
        // pass through with no group check and no link work.
        String operationKey = args.getOperationKey();
        // 存在的集团租户
        Map<Object, DynamicObject> masterTenants = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", "id", new QFilter[]{
                        new QFilter(TENANT_TYPE, "=", TENANT_TYPE_COMPANY)
                });
        // The cache map is loaded with only the id field, and its keys are turned into Long values
        // through toString so they can be compared with getLong("id") below.
        Set<Long> masterTenantIds = masterTenants.keySet().stream().map(Object::toString).map(Long::valueOf).collect(Collectors.toSet());
        // 当前保存的集团租户
        Long masterTenantId = Arrays.stream(dataEntities).filter(tenant -> TENANT_TYPE_COMPANY.equals(tenant.getString(TENANT_TYPE)))
                .map(tenant -> tenant.getLong("id")).findFirst().orElse(0L);
        // 存在：true， 不存在false
        boolean existsMasterTenant = !masterTenantIds.isEmpty();
        // The batch's own company tenant is allowed only while none is stored; a stored one passes
        // the single-company check by its own id, and any other company tenant is rejected.
        if (!existsMasterTenant && !masterTenantId.equals(0L)) {
            // Example: with no stored company tenant and a batch company tenant of id 100, the set
            // becomes {100}, so another company tenant with id 200 in the same batch is rejected.
            masterTenantIds.add(masterTenantId);
        }
        // Computed once before the loop because it depends only on the stored enabled company
        // tenant and the current account, not on the tenant being saved.
        boolean isMasterTenant = isMasterTenant();
        for (DynamicObject tenantObject : dataEntities) {
            // Null entries are skipped. Tenants are handled in array order.
            if (null != tenantObject && SAVE.equalsIgnoreCase(operationKey)) {
                //集团租户检查
                if (TENANT_TYPE_COMPANY.equals(tenantObject.getString(TENANT_TYPE)) && !masterTenantIds.isEmpty()
                        && !masterTenantIds.contains(tenantObject.getLong("id"))) {
                    // Cancelling here does not undo the link saves already run by saveIsvLink for
                    // tenants that came earlier in the loop.
                    args.setCancelMessage(ResManager.loadKDString("保存失败。只能有一个租户为集团租户，请检查修改租户属性。",
                            "CtsyTenantSavePlugin_2", "bos-base-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 保存租户的连接信息
                saveIsvLink(tenantObject, isMasterTenant);
            }
        }
    }


    /**
     * For a non-company tenant, an API link is always written. An iERP link is written only when
     * the current account is the company tenant's account; otherwise the connect type gets a
     * localized label and the stored link id is reset to 0. For a company tenant, an API link is
     * written only from another account, and the state is cleared.
     */
    private void saveIsvLink(DynamicObject tenantObject, boolean isMasterTenant) {
        // 租户类型
        String tenantType = tenantObject.getString(TENANT_TYPE);
        // 设置租户密码 appsecret
        presetTenant(tenantObject);
        // Every path has already encoded the secrets through presetTenant, which the link builders
        // rely on when they decode them.
        if (!TENANT_TYPE_COMPANY.equals(tenantType)) {
            updateIscApiLink(tenantObject);
            if (isMasterTenant) {
                updateIsvIerpLink(tenantObject);
            } else {
                tenantObject.set(CONNECT_TYPE, ResManager.loadKDString("苍穹-API2.0(AccessToken认证)",
                        "CtsyTenantSavePlugin_4", "bos-base-formplugin", new Object[0]));
                // Resetting to 0 drops any earlier iERP link id, so updateIsvIerpLink creates a
                // new link if the current account later becomes the company account.
                tenantObject.set(ISC_LINK_ID, 0L);
            }
        } else {
            // 当前帐套不是集团租户帐套时,需新建API连接
            if (!isMasterTenant) {
                updateIscApiLink(tenantObject);
            }
            // The state is cleared whether or not an API link was written.
            tenantObject.set(STATE, "");
        }
    }

    /**
     * 判断当前帐套是否是集团租户的帐套
     *
     * @return 是true 否:false
     */
    private boolean isMasterTenant() {
        // 获取启用的集团租户
        QFilter[] filters = {new QFilter(TENANT_TYPE, "=", TENANT_TYPE_COMPANY),
                new QFilter("enable", "=", true)};
        // Loads the full records, because the account id field is read below.
        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap) ? null
                : targetTenantMap.values().stream().findFirst().orElse(null);
        String currentAccountId = RequestContext.get().getAccountId();
        // With no enabled company tenant, or one without an account id, the current account is
        // never treated as the company account.
        if (null == masterTenant || null == masterTenant.get(ACCOUNT_ID)) {
            return false;
        }
        // Uses Object.equals against the String account id of the request, so the result is true
        // only when the stored value equals that string.
        return masterTenant.get(ACCOUNT_ID).equals(currentAccountId);
    }

    /**
     * 租户保存数据后，更新租户外部关联的API连接
     *
     * @param tenantObject 租户数据
     */
    private void updateIscApiLink(DynamicObject tenantObject) {
        // 更新或新增外部数据库连接
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
        // 获取外部数据库连接的ID
        long iscLinkId = tenantObject.getLong(ACCOUNT_ID);
        // 加载已有连接
        DynamicObject[] linkObjArr = BusinessDataServiceHelper.load(new Object[]{iscLinkId}, dataEntityType);
        // 外部数据库连接数据
        DynamicObject linkObj = linkObjArr.length == 0 ? new DynamicObject(dataEntityType) : linkObjArr[0];
        // The link's primary key is the tenant's account id read as long. An existing link is
        // loaded, otherwise a new one is created, and the id is forced so that a new link is saved
        // under the same key.
        linkObj.set("id", iscLinkId);
        // 帐套ID与名称映射
        List<ComboItem> comboItemList = CtsyUtils.getAccountItems(tenantObject);
        // Maps each account item's value to its caption in the request language, which supplies
        // the account name used in the link name.
        Map<String, String> accountId2NameMap = new HashMap<>(comboItemList.size());
        for (ComboItem comboItem : comboItemList) {
            String accountId = comboItem.getValue();
            LocaleString nameLocale = comboItem.getCaption();
            // The language enum name is the key used to read the localized caption.
            String accountName = nameLocale.get(RequestContext.get().getLang().name());
            accountId2NameMap.put(accountId, accountName);
        }

        // 设置编码
        String linkNumber = "API_" + tenantObject.getString("number") + "_" + tenantObject.getString(ACCOUNT_ID);
        // Example: "API_" + number "TENANT001" + "_" + a 19-digit account id gives 33 characters,
        // which is over 30, so only the first 29 characters are kept.
        if (linkNumber.length() > LINK_NUMBER_MAX_LENGTH) {
            linkNumber = linkNumber.substring(0, LINK_NUMBER_MAX_LENGTH - 1);
        }
        linkObj.set("number", linkNumber);
        // 设置名称
        String suffix = accountId2NameMap.get(tenantObject.getString(ACCOUNT_ID));
        // When the account id matches no item, the suffix is null and String.format writes the
        // text null in its place.
        String linkName = String.format(ResManager.loadKDString("跨租户API连接_%1$s_%2$s", "CtsyTenantSavePlugin_3",
                "bos-base-formplugin", new Object[0]), tenantObject.getString("name"), suffix);
        // Names longer than 50 characters are cut to their first 49 characters.
        if (linkName.length() > LINK_NAME_MAX_LENGTH) {
            linkName = linkName.substring(0, LINK_NAME_MAX_LENGTH - 1);
        }
        linkObj.set("name", linkName);
        // 数据库类型-IERP-API2.0(AccessToken)
        linkObj.set(DATABASE_TYPE, DATABASE_TYPE_API);
        // The address is stored without its http or https prefix; the protocol is kept separately
        // in the http_protocal field below.
        linkObj.set(ISC_SERVER_IP, handleServerIp(tenantObject.getString(SERVER_IP)));
        linkObj.set(ISC_SERVER_PORT, tenantObject.getString(SERVER_PORT));
        linkObj.set(ISC_ACCOUNT, tenantObject.getString(ACCOUNT_ID));
        linkObj.set(ISC_TENANT, tenantObject.getString(TENANT_ID));
        linkObj.set(WEB_APP, tenantObject.getString(WEB_APP));
        // Status "C" and enable "1" are written on every save, so an existing link is re-enabled.
        linkObj.set("status", "C");
        linkObj.set("enable", "1");
        // Derived from the raw address before the prefix is stripped, since the stripped value no
        // longer shows the protocol.
        linkObj.set(HTTP_PROTOCAL_TYPE, getProtocalType(tenantObject.getString(SERVER_IP)));

        // 应用Id
        linkObj.set(APPID, tenantObject.get(APPID));
        // 应用密钥
        linkObj.set(ISC_APP_SECRET, Encrypters.decode(tenantObject.getString(APP_SECRET)));
        // 用户名
        linkObj.set("user", tenantObject.get("user"));
        // 用户密码
        linkObj.set(ISC_PWD, Encrypters.decode(tenantObject.getString(USER_PWD)));
        // 苍穹代理用户
        QFilter[] qFilters = new QFilter[]{new QFilter(USERNAME, "=", tenantObject.get("user"))};
        // The proxy user is looked up by login name. When no user matches, the field keeps
        // whatever the loaded link already had.
        DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, "id", qFilters);
        if (null != user) {
            linkObj.set(IERP_PROXY_USER, user.getLong("id"));
        }
        // 创建人
        linkObj.set("creator", RequestContext.get().getCurrUserId());

        // 设置连接参数
        setISCLinkCustomParam(linkObj);

        // 设置有权限标识
        OperateOption option = OperateOption.create();
        // The same flag is attached to every link and data source save in this class.
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        // 保存
        OperationResult saveResult = OperationServiceHelper.executeOperate(SAVE, "isc_database_link",
                new DynamicObject[]{linkObj}, option);

        // The data source is written only after a save that reports at least one saved key. It
        // uses the in-memory link, whose id was forced above.
        if (saveResult.isSuccess() && !saveResult.getSuccessPkIds().isEmpty()) {
            updateIscSource(linkObj, DATABASE_TYPE_API);
        }
    }

    /**
     * 设置数据库连接自定义参数
     *
     * @param linkObj 数据库连接数据
     */
    private static void setISCLinkCustomParam(DynamicObject linkObj) {
        // Reads link fields that the callers set earlier, so it must run after the account, web
        // app, app id, tenant, secret and user fields are filled.
        try {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("accountId", linkObj.getString(ISC_ACCOUNT));
            paramMap.put("web_app", linkObj.getString(WEB_APP));
            paramMap.put("appId", linkObj.getString(APPID));
            paramMap.put("tenantid", linkObj.getString(ISC_TENANT));
            paramMap.put("usertype", "UserName");
            paramMap.put("appSecret", linkObj.getString(ISC_APP_SECRET));
            // Example: a Chinese locale gives the tag "zh-CN".
            paramMap.put("language", RequestContext.get().getLang().getLocale().toLanguageTag());
            paramMap.put("user", linkObj.getString("user"));
            // The JSON text is wrapped in parentheses before it is stored.
            linkObj.set("attr_e1", "(" + JSONUtils.toString(paramMap) + ")");
            linkObj.set("attr5", "@#is_custom_page");
        } catch (IOException e) {
            // On a JSON failure only a log line is written, and the link is still saved without
            // these two attributes.
            LOGGER.error("CtsyTenantSavePlugin setISCLinkCustomParam ERROR:" + e);
        }
    }

    /**
     * 更新租户外部数据库的集团连接
     *
     * @param tenantObject 租户数据
     */
    private void updateIsvIerpLink(DynamicObject tenantObject) {
        // 更新或新增外部数据库连接
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");

        // 获取外部数据库连接的ID
        DynamicObject linkObj = new DynamicObject(dataEntityType);
        // The iERP link is found through the tenant's stored link id, not through the account id
        // as in the API link.
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        if (StringUtils.isNotEmpty(iscLinkId)) {
            // An empty link id skips this lookup and a new link object is kept.
            Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(new Object[]{iscLinkId},
                    dataEntityType);
            // A link id with no cached record also gives a new object. Its id is not set here, so
            // the save assigns one.
            linkObj = resultMap.values().stream().filter(Objects::nonNull).findFirst().orElseGet(() -> new DynamicObject(dataEntityType));
        }
        // 帐套ID与名称映射
        List<ComboItem> comboItemList = CtsyUtils.getAccountItems(tenantObject);
        Map<String, String> accountId2NameMap = new HashMap<>(comboItemList.size());
        for (ComboItem comboItem : comboItemList) {
            String accountId = comboItem.getValue();
            LocaleString nameLocale = comboItem.getCaption();
            String accountName = nameLocale.get(RequestContext.get().getLang().name());
            accountId2NameMap.put(accountId, accountName);
        }

        // 设置编码
        String linkNumber = tenantObject.getString("number") + "_" + tenantObject.getString(ACCOUNT_ID);
        // There is no "API_" prefix, so the number differs from the API link's number. Example:
        // "TENANT001_" plus a 19-digit account id gives exactly 29 characters, which is within the
        // limit.
        if (linkNumber.length() > LINK_NUMBER_MAX_LENGTH) {
            linkNumber = linkNumber.substring(0, LINK_NUMBER_MAX_LENGTH - 1);
        }
        linkObj.set("number", linkNumber);
        // 设置名称
        String linkName = tenantObject.getString("name") + "_" + accountId2NameMap.get(tenantObject.getString(ACCOUNT_ID));
        if (linkName.length() > LINK_NAME_MAX_LENGTH) {
            linkName = linkName.substring(0, LINK_NAME_MAX_LENGTH - 1);
        }
        linkObj.set("name", linkName);
        // 数据库类型-iERP
        linkObj.set(DATABASE_TYPE, DATABASE_TYPE_IERP);
        // The same prefix stripping and protocol derivation as for the API link apply here.
        linkObj.set(ISC_SERVER_IP, handleServerIp(tenantObject.getString(SERVER_IP)));
        linkObj.set(ISC_SERVER_PORT, tenantObject.getString(SERVER_PORT));
        linkObj.set(ISC_ACCOUNT, tenantObject.getString(ACCOUNT_ID));
        linkObj.set(ISC_TENANT, tenantObject.getString(TENANT_ID));
        linkObj.set(WEB_APP, tenantObject.getString(WEB_APP));
        linkObj.set("status", "C");
        linkObj.set("enable", "1");
        linkObj.set(HTTP_PROTOCAL_TYPE, getProtocalType(tenantObject.getString(SERVER_IP)));

        // 应用Id
        linkObj.set(APPID, tenantObject.get(APPID));
        // 应用密钥
        linkObj.set(ISC_APP_SECRET, Encrypters.decode(tenantObject.getString(APP_SECRET)));
        // 用户名
        linkObj.set("user", tenantObject.get("user"));
        // 用户密码
        linkObj.set(ISC_PWD, Encrypters.decode(tenantObject.getString(USER_PWD)));
        // 代理用户
        QFilter[] qFilters = new QFilter[]{new QFilter("username", "=", tenantObject.get("user"))};
        // The lookup matches the tenant's user against the username field; the field is set only
        // on a match.
        DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, "id", qFilters);
        if (null != user) {
            linkObj.set(IERP_PROXY_USER, user.getLong("id"));
        }
        // 创建人
        linkObj.set("creator", RequestContext.get().getCurrUserId());
        // 设置有权限标识
        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        // 保存
        OperationResult saveResult = OperationServiceHelper.executeOperate(SAVE,
                "isc_database_link", new DynamicObject[]{linkObj}, option);

        if (saveResult.isSuccess() && !saveResult.getSuccessPkIds().isEmpty()) {
            // Reloads the saved link by its first saved key, so a newly created link's generated
            // id is available.
            DynamicObject linkObject = BusinessDataServiceHelper.loadSingle(saveResult.getSuccessPkIds().get(0),
                    "isc_database_link");
            if (linkObject != null) {
                // 更新数据源
                updateIscSource(linkObject, DATABASE_TYPE_IERP);
                // 获取连接的ID
                long linkId = linkObject.getLong("id");
                // The id is stored back on the tenant being saved, so a later save finds this link
                // through isclinkid instead of creating another.
                if (linkId > 0) {
                    // 设置租户关联连接的ID
                    tenantObject.set(ISC_LINK_ID, linkId);
                }
            }
        }
    }

    /**
     * 获取协议类型
     *
     * @param serverIp 服务器地址
     * @return 连接协议类型
     */
    private String getProtocalType(String serverIp) {
        serverIp = serverIp.toLowerCase(Locale.ENGLISH);
        return StringUtils.isNotEmpty(serverIp) && serverIp.startsWith(PROTOCAL_HTTPS) ?
                PROTOCAL_HTTPS : PROTOCAL_HTTP;
    }

    /**
     * 数据库连接更新/新增后，更新或新增连接启用的数据源
     *
     * @param linkObj 数据连接数据
     */
    private void updateIscSource(DynamicObject linkObj, String connectionType) {
        // Writes one data source per link, tied to it by dblink.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_source");
        // 保存外部数据源
        DynamicObject iscDataSource = new DynamicObject(dataEntityType);
        // 根据连接ID，检查本地数据源
        DynamicObject sourceObject = CtsyUtils.getLinkSource(linkObj.getLong("id"));
        // An existing source for this link id is reused and overwritten; otherwise a new one is
        // created.
        if (null != sourceObject) {
            iscDataSource = sourceObject;
        }
        // 关联连接
        iscDataSource.set("dblink", linkObj.getLong("id"));

        // The type comes from the caller: the API label for API links, "ierp" for iERP links.
        iscDataSource.set("connection_type", connectionType);
        // 编码
        iscDataSource.set("number", linkObj.getString("number"));
        // 名称
        iscDataSource.set("name", linkObj.getString("name"));
        // 创建人
        iscDataSource.set("creator", RequestContext.get().getCurrUserId());
        // 状态
        iscDataSource.set("status", "C");
        // 启用
        iscDataSource.set("enable", "1");
        // 设置有权限标识
        OperateOption option = OperateOption.create();
        // The save result is not checked, so a failed data source save does not stop the tenant
        // save.
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        // 保存数据源
        OperationServiceHelper.executeOperate(SAVE, "isc_data_source",
                new DynamicObject[]{iscDataSource}, option);
    }

    /**
     * 预设值租户、帐号
     *
     * @param tenantObject 维护的租户 Object
     */
    private void presetTenant(DynamicObject tenantObject) {

        // 应用密钥
        tenantObject.set(APP_SECRET, Encrypters.encode(tenantObject.getString(APP_SECRET)));
        // Both secret fields are encoded in place on every save, before any link is built. The
        // link builders decode them again for the link fields.
        tenantObject.set(USER_PWD, Encrypters.encode(tenantObject.getString(USER_PWD)));

        // The account items let the stored account number be replaced by a display name.
        ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
        // With no items or an empty account number, the method returns after encoding, and the
        // account number is left unchanged.
        if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(items)
                || StringUtils.isEmpty(tenantObject.getString(ACCOUNT_NUMBER))) {
            return;
        }
        String accountNumber = tenantObject.getString(ACCOUNT_NUMBER);
        // 账号ID 转名称
        for (ComboItem item : items) {
            // The first item whose value equals the account number supplies its caption; with no
            // match the value stays the same.
            if (accountNumber.equals(item.getValue())) {
                accountNumber = item.getCaption().getLocaleValue();
                break;
            }
        }
        tenantObject.set(ACCOUNT_NUMBER, accountNumber);
    }

    /**
     * 处理服务器地址的前缀http://、https://
     *
     * @param serverIp 服务器地址
     * @return 处理后的服务器地址
     */
    private String handleServerIp(String serverIp) {
        serverIp = serverIp.toLowerCase(Locale.ENGLISH);
        // replace removes every occurrence of the prefix, not only a leading one.
        if (serverIp.contains(HTTP_TEXT)) {
            serverIp = serverIp.replace(HTTP_TEXT, "");
        }
        if (serverIp.contains(HTTPS_TEXT)) {
            serverIp = serverIp.replace(HTTPS_TEXT, "");
        }
        return serverIp;
    }

    /**
     * 拼接连接密码字段名
     *
     * @return newpwd
     */
    private static String getNewCipherKey() {
        // Builds the password field name of the link record from pieces. ISC_PWD takes its value
        // from this method.
        StringBuilder sbd = new StringBuilder();
        sbd.append("new").append("pw").append("d");
        return sbd.toString();
    }
}
