/*
 * Runs the tenant list screen for ctsy_tenant records, keeping each tenant's connection state (S
 * or F) and deploy state in step with an integration service reached through
 * DispatchServiceHelper. When the list opens or is refreshed, a client callback triggers a recheck
 * of every enabled non-group tenant. Toolbar clicks for test, deploy and enable act on the
 * selected rows and are screened in beforeItemClick before the platform runs them. Deleting
 * tenants first removes their linked isc_database_link and isc_data_source records, and the
 * distribute operation is replaced by a confirm box whose Yes opens a lookup of eligible target
 * tenants. Each list page is also post-processed to fill the account number column from account
 * combo items.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/**
 * Keeps no state between events apart from the view: every handler reloads the tenants it needs
 * from the cache, either by the list's selected primary keys or by filter, and stale selections
 * are caught by comparing loaded counts with selected counts.
 */
public class CtsyTenantListPlugin extends AbstractListPlugin {
    private static final String BILL_LIST_AP = "billlistap";
    private static final String REFRESH = "tblrefresh";
    private static final String TEST_CONNECTION = "testconnection";
    private static final String DEPLOY_CONNECTION = "deployconnection";
    private static final String TBL_CLOSE = "tblclose";
    private static final String BILLLISTAP = "billlistap";
    private static final String ISC_LINK_ID = "isclinkid";
    private static final String TBL_ENABLE = "tblenable";
    private static final String TENANT_TYPE = "tenanttype";
    private static final String DEPLOY_STATE = "deploy_state";
    private static final String STATE = "state";
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    /**
     * Connection state codes stored in the state field: F is written before any test and kept on
     * failure, S only after the service reports success; enabling and distribution both require S.
     */
    private static final String STATE_F = "F";
    private static final String STATE_S = "S";
    private static final String DISTRIBUTE_CONFIG = "distributeconfig";
    private static final String CONFIRM_DISTRIBUTE = "confirm_distribute";
    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String ACCOUNT_ID = "accountid";

    /**
     * Queues the TEST_CONNECTION client callback instead of testing here, so the recheck of all
     * enabled tenants runs later, when the client calls back into clientCallBack.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 测试连接
        this.getView().addClientCallBack(TEST_CONNECTION);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the callback queued on open or by the refresh button is handled; any other callback
        // name is ignored.
        if (!TEST_CONNECTION.equals(e.getName())) {
            return;
        }
        this.testConnection();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Items that may act on only one selected row; enable is not in this set, so it may cover
        // several rows at once.
        Set<String> itemKeys = new HashSet<>(Arrays.asList(TEST_CONNECTION, DEPLOY_CONNECTION));
        // Any item other than close is refused for non-admin users, including refresh, and the
        // click is cancelled before anything else is checked.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()) && !TBL_CLOSE.equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有管理员才可以操作租户。", "CtsyTenantListPlugin_0", "bos-base-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Refresh re-queues the full recheck; the click itself is not cancelled, so the list's own
        // refresh still runs.
        if (REFRESH.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
            this.getView().addClientCallBack(TEST_CONNECTION);
        }

        // 启用或测试连接或部署
        if (TBL_ENABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))
                || TEST_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))
                || DEPLOY_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
            // Test, deploy and enable all need a selection; any rejection below cancels the click
            // so the platform's own operation for that item does not run.
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CtsyTenantListPlugin_1", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (rows.size() > 1 && itemKeys.contains(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持同时测试或部署多条数据，请选择一条数据。", "CtsyTenantListPlugin_2", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Reloads the selected tenants; fewer results than keys means a row was deleted since
            // the list was drawn, e.g. 3 selected but 2 loaded, and the whole click is refused.
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(), "ctsy_tenant");
            if (dataMap.size() != rows.getPrimaryKeyValues().length) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CtsyTenantListPlugin_3", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Tenants are handled one by one; a cancel or an exception on one ends the loop, so
            // later tenants in the selection are not processed.
            for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
                DynamicObject tenantObject = entry.getValue();
                String tenantType = tenantObject.getString(TENANT_TYPE);
                // Tenant type 0 is the group tenant: test and deploy are refused for it, while
                // enable skips it without any link lookup.
                if ("0".equals(tenantType) && (TEST_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))
                        || DEPLOY_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH)))) {
                    this.getView().showTipNotification(ResManager.loadKDString("集团租户不需要连接测试或部署。", "CtsyTenantListPlugin_4", "bos-base-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                } else if ("0".equals(tenantType)) {
                    continue;
                }
                // The link id is isclinkid when that field is set and not zero, otherwise
                // accountid; e.g. isclinkid "0" with accountid 123 uses 123. An empty result, or a
                // link record that cannot be loaded, throws and aborts the click.
                String iscLinkId = !StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID))
                        && 0L != tenantObject.getLong(ISC_LINK_ID) ? tenantObject.getString(ISC_LINK_ID)
                        : tenantObject.getString(ACCOUNT_ID);
                if (StringUtils.isEmpty(iscLinkId)) {
                    throw new KDBizException(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantListPlugin_5", "bos-base-formplugin", new Object[0]));
                }
                DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
                DynamicObject linkObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(iscLinkId), dataEntityType);
                if (null == linkObj) {
                    throw new KDBizException(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantListPlugin_5", "bos-base-formplugin", new Object[0]));
                }
                // Dispatches on the lowercased key, so toolbar keys match whatever their case.
                switch (itemKey.toLowerCase(Locale.ENGLISH)) {
                    case TEST_CONNECTION:
                        this.testConnection(tenantObject, linkObj);
                        break;
                    case DEPLOY_CONNECTION:
                        this.deployConnection(tenantObject, linkObj, evt);
                        break;
                    case TBL_ENABLE:
                        // Enabling requires a prior successful test (state S); a tenant never
                        // deployed is deployed first, and a failed deploy cancels the enable
                        // through evt.
                        if (!STATE_S.equals(tenantObject.getString(STATE))) {
                            this.getView().showTipNotification(ResManager.loadKDString("连接状态正常才能启用。", "CtsyTenantListPlugin_7", "bos-base-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        // Null or empty deploy state means not yet deployed, since
                        // deployConnection clears it to empty before each attempt and writes the
                        // deployed text only on success.
                        if (null == tenantObject.get(DEPLOY_STATE) || "".equals(tenantObject.get(DEPLOY_STATE))) {
                            this.deployConnection(tenantObject, linkObj, evt);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Marks the tenant F up front, so a thrown call or an empty result map both leave F; an empty
     * map shows no message at all. The finally block saves the tenant and redraws the list on
     * every path.
     */
    private void testConnection(DynamicObject tenantObject, DynamicObject linkObject) {
        tenantObject.set(STATE, STATE_F);
        try {
            //调用业务服务验证连接
            Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "ISCDataCopyService", "testConnection", new Object[]{linkObject.getString("number")});
            if (!CollectionUtils.isEmpty(resultMap)) {
                // The success value may come back as a Boolean or a String; String.valueOf
                // followed by parseBoolean accepts both, and a missing key reads as false.
                if (Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                    tenantObject.set(STATE, STATE_S);
                    this.getView().showSuccessNotification(ResManager.loadKDString("连接测试成功。", "CtsyTenantListPlugin_8", "bos-base-formplugin", new Object[0]));
                } else {
                    //连接失败，弹出错误信息
                    this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantListPlugin_9", "bos-base-formplugin", new Object[0]), String.valueOf(resultMap.get("message")), MessageTypes.Default);
                }
            }
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantListPlugin_9", "bos-base-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
        } finally {
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            this.refresh();
        }
    }

    /**
     * Redraws the list grid so states just saved become visible.
     */
    private void refresh() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.refresh();
    }

    /**
     * Asks the integration service to deploy this link's connection config, pointing it back at
     * this server through the domain context URL with localhost swapped for the local address. A
     * missing local address cancels the click without touching or saving the tenant.
     */
    private void deployConnection(DynamicObject tenantObject, DynamicObject linkObject, BeforeItemClickEvent evt) {
        String number = linkObject.getString("number");
        String localUrl = CtsyUtils.getLocalAddress();
        if (StringUtils.isEmpty(localUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("部署连接获取失败。", "CtsyTenantListPlugin_10", "bos-base-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Only the text localhost is replaced; a context URL that does not contain it is sent
        // unchanged.
        String ierpUrl = UrlService.getDomainContextUrl().replace("localhost", localUrl);
        //解密访问接口密码
        String appSecret = Encrypters.decode(tenantObject.getString("appsecret"));
        Map<String, Object> requestMap = new HashMap<>(4);
        requestMap.put("number", number);
        requestMap.put("ierpUrl", ierpUrl);
        requestMap.put("password", appSecret);
        requestMap.put("permissionMode", "PUBLIC");
        // Cleared before the call so that any failure saves an empty deploy state, which the
        // enable path treats as not deployed and retries.
        tenantObject.set(DEPLOY_STATE, "");
        try {
            //调用业务服务部署连接
            Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "ISCDataCopyService", "deployConnection", new Object[]{requestMap});
            // Only a present success value reading as true counts; on success the localized
            // deployed text is stored, which the distribute filter later matches through the same
            // resource key.
            if (!CollectionUtils.isEmpty(resultMap) && null != resultMap.get("success") && Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                tenantObject.set(DEPLOY_STATE, ResManager.loadKDString("已部署", "CtsyTenantListPlugin_12", "bos-base-formplugin", new Object[0]));
            } else {
                //部署失败，弹出错误信息
                this.getView().showMessage(ResManager.loadKDString("连接配置部署失败。", "CtsyTenantListPlugin_11", "bos-base-formplugin", new Object[0]), String.valueOf(resultMap.get("message")), MessageTypes.Default);
                evt.setCancel(true);
            }
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("连接配置部署失败。", "CtsyTenantListPlugin_11", "bos-base-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            evt.setCancel(true);
        } finally {
            // Saved on every path, including failures, so the cleared deploy state is persisted.
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            this.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Delete is matched on the operation type, while distribute below is matched on the
        // operation key.
        if ("delete".equalsIgnoreCase(operate.getType())) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.isEmpty()) {
                return;
            }
            // Same staleness check as for toolbar clicks, shown as an error and cancelling the
            // delete.
            Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(), "ctsy_tenant");
            if (tenantMap.size() != rows.getPrimaryKeyValues().length) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CtsyTenantListPlugin_3", "bos-base-formplugin", new Object[0]));
                args.cancel = true;
                return;
            }
            // Linked integration records are removed here, before the delete operation itself
            // runs; the operation is then allowed to continue.
            this.deleteIsvLink(tenantMap);
            return;
        }
        // 分发配置
        if (DISTRIBUTE_CONFIG.equals(operate.getOperateKey())) {
            // Distribute is always cancelled here and restarted through the confirm box; only a
            // Yes answer, handled in confirmCallBack, opens the target list.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_DISTRIBUTE, this);
            this.getView().showConfirm(ResManager.loadKDString("仅支持分发“连接状态”为“正常”，且“部署状态”为“已部署”的配置信息。确定执行？", "CtsyTenantListPlugin_14", "bos-base-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
            args.setCancel(true);
        }

    }

    /**
     * Opens ctsy_tenant_distribute as a modal lookup list limited to tenants with state S and
     * deployed status, pre-selects every tenant passing the same filters, and passes the primary
     * keys selected in this list as distribute_id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 弹出租户
        if (CONFIRM_DISTRIBUTE.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm("ctsy_tenant_distribute", Boolean.TRUE);
            parameter.setBillFormId("ctsy_tenant_distribute");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setLookUp(true);
            parameter.setMustInput(false);
            // The filters go into the dialog's own filter list and are then reused for the id
            // query, so the visible rows and the pre-selection follow the same rule.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter(STATE, "=", STATE_S));
            // Compares with the localized deployed text that deployConnection stores, taken from
            // the same resource key.
            filters.add(new QFilter(DEPLOY_STATE, "=", ResManager.loadKDString("已部署", "CtsyTenantListPlugin_12", "bos-base-formplugin", new Object[0])));
            DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenant", "id", filters.toArray(new QFilter[0]));
            Object[] dataIds = doc.isEmpty()? new Object[0] : doc.stream().map(tenant -> tenant.getLong("id")).toArray();
            parameter.setCaption(ResManager.loadKDString("目标租户", "CtsyTenantListPlugin_15", "bos-base-formplugin", new Object[0]));
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // The selection is read when the user answers Yes, not when the distribute button was
            // clicked.
            parameter.setCustomParam("distribute_id", Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toList()));
            // With no eligible tenants the dialog opens with nothing pre-selected.
            if(dataIds.length > 0){
                parameter.setSelectedRows(dataIds);
            }
            this.getView().showForm(parameter);
        }
    }

    /**
     * Collects both link ids of each tenant, isclinkid and accountid, skipping zero or negative
     * ones; each link's data source is deleted first, then all links in one batch. E.g. two
     * tenants with ids (5, 0) and (7, 9) delete links 5, 7 and 9. If no id is positive nothing is
     * deleted.
     */
    private void deleteIsvLink(Map<Object, DynamicObject> tenantMap) {
        List<Long> pks = new ArrayList<>(tenantMap.size());
        for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
            DynamicObject tenant = entry.getValue();
            long iscLinkId = tenant.getLong(ISC_LINK_ID);
            if (iscLinkId > 0L) {
                pks.add(iscLinkId);
                delLinkSource(iscLinkId);
            }
            long iscAccountLinkId = tenant.getLong(ACCOUNT_ID);
            if (iscAccountLinkId > 0L) {
                pks.add(iscAccountLinkId);
                delLinkSource(iscAccountLinkId);
            }
        }
        if (CollectionUtils.isEmpty(pks)) {
            return;
        }
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
        DeleteServiceHelper.delete(dataEntityType, pks.toArray());
    }

    /**
     * Finds the isc_data_source whose dblink points at this link and deletes it by id; no match or
     * a non-positive id does nothing. Only the single record returned by the load is removed.
     */
    private void delLinkSource(Long linkId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("dblink", "=", linkId)
        };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ISC_DATA_SOURCE, filters);
        if (null == dynamicObject) {
            return;
        }
        Long sourceId = dynamicObject.getLong("id");
        if (sourceId <= 0L) {
            return;
        }
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_source");
        DeleteServiceHelper.delete(dataEntityType, new Object[]{sourceId});
    }

    /**
     * Rechecks every enabled tenant: loads all their link records in one batch, tests each
     * non-group tenant's link, saves a tenant only when its state changes, then redraws the list.
     * With no enabled tenants nothing is tested and the list is not refreshed.
     */
    protected void testConnection() {
        // 查询启用的租户
        QFilter[] filters = new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE)
        };
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        if (CollectionUtils.isEmpty(tenantMap)) {
            return;
        }
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
        // 非集团租户的集成连接
        List<Long> iscIERPLinkIds = tenantMap.values().stream().filter(tenantObject -> !StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID)) && !"0".equals(tenantObject.getString(TENANT_TYPE))).map(tenantObject -> tenantObject.getString(ISC_LINK_ID)).map(Long::valueOf).collect(Collectors.toList());
        // 账号对应的连接
        List<Long> iscAPILinkIds = tenantMap.values().stream().map(tenantObject -> tenantObject.getLong(ACCOUNT_ID)).collect(Collectors.toList());
        // Batch ids combine isclinkid of non-group tenants with accountid of every tenant, so
        // whichever id checkTenantStatus picks is loaded; the list may hold zeros or repeats.
        iscIERPLinkIds.addAll(iscAPILinkIds);
        Map<Object, DynamicObject> linkObjMap = CollectionUtils.isEmpty(iscIERPLinkIds) ? Collections.emptyMap() : BusinessDataServiceHelper.loadFromCache(iscIERPLinkIds.toArray(), dataEntityType);
        for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
            DynamicObject tenantObject = entry.getValue();
            if (null == tenantObject) {
                continue;
            }
            String tenantType = tenantObject.getString(TENANT_TYPE);
            if ("0".equals(tenantType)) {
                continue;
            }
            String result = this.checkTenantStatus(tenantObject, linkObjMap);
            // Saving only on a change avoids a write for every tenant whose state did not move.
            if (!result.equals(tenantObject.getString(STATE))) {
                tenantObject.set(STATE, result);
                SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            }
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.refresh();
    }

    /**
     * Picks isclinkid, or accountid when isclinkid is 0, matching the ids loaded in
     * testConnection(); no id or no loaded link gives F, otherwise the live test decides. E.g.
     * isclinkid 0 and accountid 0 gives F with no service call.
     */
    private String checkTenantStatus(DynamicObject tenantObject, Map<Object, DynamicObject> linkObjMap) {
        long iscLinkId = 0 == tenantObject.getLong(ISC_LINK_ID) ? tenantObject.getLong(ACCOUNT_ID) : tenantObject.getLong(ISC_LINK_ID);
        if (0L == iscLinkId) {
            return STATE_F;
        }
        String tenantType = tenantObject.getString(TENANT_TYPE);
        // Group tenants count as S; the recheck loop skips them before calling here.
        if ("0".equals(tenantType)) {
            return STATE_S;
        }
        DynamicObject linkObj = linkObjMap.get(iscLinkId);
        if (null == linkObj) {
            return STATE_F;
        }
        return this.testConnection(linkObj);
    }

    /**
     * Returns F unless the service returns a non-empty map whose success value reads as "true".
     * A service that throws also gives F, so the recheck goes on with the other tenants.
     */
    private String testConnection(DynamicObject linkObject) {
        String result = STATE_F;
        Map<String, Object> resultMap;
        try {
            resultMap = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "ISCDataCopyService", "testConnection", new Object[]{linkObject.getString("number")});
        } catch (Exception e) {
            return result;
        }
        if (!CollectionUtils.isEmpty(resultMap)) {
            if (Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                result = STATE_S;
            }
        }
        return result;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Runs the normal query for the requested page first, so only the rows being shown
                // are processed.
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                List<ComboItem> comboItems = new ArrayList<>(10);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    List<ComboItem> tempItems = CtsyUtils.getAccountItems(dynamicObject);
                    if (!CollectionUtils.isEmpty(tempItems)) {
                        comboItems.addAll(tempItems);
                    }
                }
                // When two items share a value the later one wins; an item with no caption maps to
                // null and leaves the row unchanged.
                Map<String, String> accountMap = new HashMap<>(comboItems.size());
                for (ComboItem comboItem : comboItems) {
                    String accountNumber = null != comboItem.getCaption() ? comboItem.getCaption().getLocaleValue() : null;
                    accountMap.put(comboItem.getValue(), accountNumber);
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String accountNumber = accountMap.get(dynamicObject.getString(ACCOUNT_ID));
                    // Rows with no matching account keep whatever accountnumber they already had.
                    if(null != accountNumber) {
                        dynamicObject.set(ACCOUNT_NUMBER, accountNumber);
                    }
                }
                return dynamicObjects;
            }
        });
    }
}
