/*
 * Maintains which organizations belong to which tenant, using a tenant tree and two entry grids:
 * one for system (admin) organizations, relation type "0", and one for unit organizations, type
 * "1". Building the tree in beforeBindData, each tree click and each tab switch all end in
 * switchTenantById, which reloads ctsy_tenantorgrelation records for the focused tenant and the
 * current tab into the matching grid. The new button opens a multi-select organization list, and
 * its close callback saves only relations not already stored. The delete button removes relations
 * for the selected rows, then refresh rebuilds the tree and the grid. selectTab and getFocusNodeId
 * are read afresh on each call, so every step acts on the tab and tree node current at that
 * moment.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Handles its own tree clicks and tab switches; both only reload the grid and never change stored
 * relations.
 */
public class CtsyTenantOrgRelationFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {

    private static final String TREE_VIEW = "treeview";
    /**
     * Id of the fallback root node "全部", used when no tenant has tenanttype "0"; showAdvconbar
     * hides the buttons for it.
     */
    private static final String ROOT_ID = "-1";
    private static final String ADVCONTOOLBARAP_ORG = "advcontoolbarap_org";
    private static final String TENANT_TYPE = "tenanttype";
    private static final String ORG_ENTITY = "orgentity";
    private static final String UNIT_ENTITY = "unitentity";
    private static final String KEY_TAP = "tabap";

    //填充单元租户页签
    private static final String UNIT_TAB_PAGE_AP = "unittabpageap";
    //工具栏容器
    private static final String TOOL_BAR_AP = "toolbarap";
    /**
     * These keys serve as operation keys in itemClick and as button keys in showAdvconbar, and
     * ADV_CON_BAR_ITEM_NEW is also the close-callback action id.
     */
    private static final String ADV_CON_BAR_ITEM_NEW = "advconbaritemnew";
    private static final String ADV_CON_BAR_ITEM_DEL = "advconbaritemdel";
    //系统组织
    private static final String BOS_ADMIN_ORG = "bos_adminorg";
    //单元组织
    private static final String BOS_ORG = "bos_org";
    //0：系统组织 1：单元组织
    private static final String ORG_RELATION_TYPE = "0";
    private static final String UNIT_RELATION_TYPE = "1";

    //系统组织分录字段
    private static final String ORG_ID = "orgid";
    private static final String TENANT_ID = "tenantid";
    private static final String CREATOR = "creator";
    private static final String CREATE_TIME = "createtime";

    //单元组织分录字段
    private static final String UNIT_ID = "unitid";
    private static final String UNIT_TENANT_ID = "unittenantid";
    private static final String UNIT_CREATOR = "unitcreator";
    private static final String UNIT_CREATE_TIME = "unitcreatetime";

    //刷新按钮
    private static final String TBL_REFRESH = "tblrefresh";

    @Override
    public void initialize() {
        super.initialize();
        // Registers item clicks for both toolbars and the tab, so itemClick receives the new,
        // delete and refresh operation keys.
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP_ORG, TOOL_BAR_AP, KEY_TAP});

        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Tab tab = this.getControl(KEY_TAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        // The grid is chosen from the current tab: orgentity for type "0", unitentity for type
        // "1".
        String entryKey = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(selectTab())) {
            entryKey = UNIT_ENTITY;
        }
        switch (operationKey) {
            case TBL_REFRESH:
                refresh();
                break;
            case ADV_CON_BAR_ITEM_NEW:
                // Passes the current grid's row count so orgF7Select can collect that grid's orgs
                // as the list's preselection.
                int rowNumber = this.getModel().getEntryRowCount(entryKey);
                this.orgF7Select(rowNumber);
                break;
            case ADV_CON_BAR_ITEM_DEL:
                // Falls through to default, which only breaks.
                deleteOrg(entryKey);
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the tenant tree before data binding, which also fills the grid with the root
        // node's relations.
        loadAllTenantTree();
    }

    /**
     * The preselection array has one slot per grid row, and a row with no org leaves its slot
     * null; e.g. three rows where the middle one is empty give [101, null, 103].
     */
    private void orgF7Select(int rowNumber) {
        Long[] orgList = new Long[rowNumber];
        String orgFieldKey = ORG_ID;
        if (UNIT_RELATION_TYPE.equals(selectTab())) {
            orgFieldKey = UNIT_ID;
        }
        for (int i = 0; i < orgList.length; i++) {
            DynamicObject orgObject = (DynamicObject)this.getModel().getValue(orgFieldKey,i);
            if(orgObject == null || orgObject.getPkValue() == null){
                continue;
            }
            String strOrgId = String.valueOf(orgObject.getPkValue());
            if (StringUtils.isNotEmpty(strOrgId)){
                Long orgId = Long.valueOf(strOrgId);
                orgList[i] = orgId;
            }
        }
        String tabType = selectTab();
        // The list is multi-select (true) over bos_adminorg for the org tab and is switched to
        // bos_org for the unit tab.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(BOS_ADMIN_ORG, true);
        if (UNIT_RELATION_TYPE.equals(tabType)) {
            lsp =ShowFormHelper.createShowListForm(BOS_ORG, true);
        }
        lsp.setSelectedRows(orgList);
        // The action id routes the dialog's return data to handleOrgSelect through closedCallBack.
        lsp.setCloseCallBack(new CloseCallBack(this, ADV_CON_BAR_ITEM_NEW));
        this.getView().showForm(lsp);
    }

    private void deleteOrg(String entryKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] indexs = entryGrid.getEntryState().getSelectedRows();
        // With no selected rows nothing is deleted and only a tip is shown.
        if(indexs.length <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选中待删除行。", "CtsyTenantOrgRelationFormPlugin_1", "bos-base-formplugin", new Object[0]));
            return;
        }
        List<Long> orgIds = new ArrayList<>(indexs.length);
        String orgFieldKey = ORG_ID;
        if (UNIT_RELATION_TYPE.equals(selectTab())) {
            orgFieldKey = UNIT_ID;
        }
        // Rows that are missing or have no org are skipped, so orgIds can be shorter than indexs.
        for (int index : indexs){
            DynamicObject relationObject = this.getModel().getEntryEntity(entryKey).get(index);
            if(null == relationObject){
                continue;
            }
            DynamicObject orgObject = (DynamicObject)relationObject.get(orgFieldKey);
            if(null == orgObject){
                continue;
            }
            orgIds.add(orgObject.getLong("id"));
        }

        // Deletes stored relations matching the collected orgs, the focused tenant and the current
        // tab type; e.g. rows holding orgs 101 and 103 under tenant 5 on the unit tab delete
        // relations with orgid in (101, 103), tenantid 5 and type "1".
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(ORG_ID, "in", orgIds.toArray()));
        qFilters.add(new QFilter(TENANT_ID, "=", Long.valueOf(getFocusNodeId())));
        qFilters.add(new QFilter("type", "=",selectTab()));
        DeleteServiceHelper.delete("ctsy_tenantorgrelation", qFilters.toArray(new QFilter[0]));
        // Removes the rows from the model as well, then refresh reloads the tree and the grid from
        // stored data.
        this.getModel().deleteEntryRows(entryKey,indexs);
        refresh();
    }

    /**
     * 初始化树
     */
    private Set<String> loadAllTenantTree() {
        // Returns the ids of the child tenant nodes added here, which refresh uses to check
        // whether the previous focus still exists; the root tenant's id is never in this set.
        TreeNode rootNode = getRootNode();

        // Only enabled tenants are listed, and those with tenanttype "0" are skipped because
        // getRootNode turns one of them into the root.
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ctsy_tenant"), filters);
        Set<String> tenantObjIds = new HashSet<>(tenantMap.size());
        if (!CollectionUtils.isEmpty(tenantMap)){
            for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()){
                DynamicObject tenantObject = entry.getValue();
                String tenantObjId = String.valueOf(entry.getKey());
                String name = tenantObject.getString("name");
                if(!StringUtils.isEmpty(tenantObject.getString(TENANT_TYPE)) && "0".equals(tenantObject.getString(TENANT_TYPE))){
                    continue;
                }
                TreeNode treeNode = new TreeNode();
                treeNode.setId(tenantObjId);
                treeNode.setText(name);
                treeNode.setParentid(rootNode.getId());
                rootNode.addChild(treeNode);
                tenantObjIds.add(tenantObjId);
            }
        }
        TreeView tv = this.getControl(TREE_VIEW);
        // Adds the whole tree and then fills the grid for the root node, so every rebuild resets
        // the grid to the root's relations until another node is focused.
        tv.addNode(rootNode);
        tv.expand(rootNode.getId());
        switchTenantById(rootNode.getId());
        return tenantObjIds;
    }

    /**
     * Queries tenants of tenanttype "0" on every call; with none, the root is a "全部" node with id
     * "-1", otherwise it takes such a tenant's id and name, and if several exist the one visited
     * last wins. Callers compare node ids against this id to detect the root.
     */
    private TreeNode getRootNode(){
        TreeNode rootNode = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "CtsyTenantOrgRelationFormPlugin_0", "bos-base-formplugin", new Object[0]), true);
        QFilter[] filters = new QFilter[]{new QFilter(TENANT_TYPE, "=", "0")};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ctsy_tenant"), filters);
        if (CollectionUtils.isEmpty(tenantMap)){
            return rootNode;
        }
        for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()){
            DynamicObject tenantObject = entry.getValue();
            if(StringUtils.isEmpty(tenantObject.getString(TENANT_TYPE))){
                continue;
            }
            if("0".equals(tenantObject.getString(TENANT_TYPE))){
                rootNode = new TreeNode("", String.valueOf(entry.getKey()), tenantObject.getString("name"), true);
            }
        }
        return rootNode;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // An empty node id is ignored; any other id reloads the grid for that tenant.
        String nodeId = String.valueOf(evt.getNodeId());
        if(StringUtils.isEmpty(nodeId)){
            return;
        }
        switchTenantById(nodeId);
    }

    /**
     * 取当前页签对应的关系类型
     */
    private String selectTab() {
        // Defaults to system-organization type "0"; only the unit tab page key gives "1".
        String tabType = ORG_RELATION_TYPE;
        Tab tab = this.getControl(KEY_TAP);
        String tabKey = tab.getCurrentTab();
        if (UNIT_TAB_PAGE_AP.equals(tabKey)) {
            tabType = UNIT_RELATION_TYPE;
        }
        return tabType;
    }

    /**
     * 切换租户下的组织
     * @param nodeId 当前租户
     */
    private void switchTenantById(String nodeId) {
        // The new and delete buttons are shown only for non-root tenants.
        showAdvconbar(nodeId);

        /*
         * 加载租户组织关系单
         */
        List<QFilter> qFilters = new ArrayList<>(2);
        String rootNodeId = getRootNode().getId();
        // A child tenant filters by its own id, the root matches every enabled tenant, and an
        // empty id adds no tenant filter, listing the current type's relations for all tenants;
        // e.g. the root with enabled tenants 5 and 7 gives tenantid in {5, 7}.
        if (!StringUtils.isEmpty(nodeId) && !nodeId.equals(rootNodeId)){
            qFilters.add(new QFilter(TENANT_ID, "=", Long.valueOf(nodeId)));
        }
        if (rootNodeId.equals(nodeId)){
            QFilter[] filters = new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)};
            DynamicObjectCollection tenantCol = QueryServiceHelper.query("ctsy_tenant",
                    "id",filters);
            Set<Long> tenantIds = tenantCol.stream().map((tenant) ->
                    tenant.getLong("id")).collect(Collectors.toSet());
            qFilters.add(new QFilter(TENANT_ID, "in", tenantIds));
        }
        qFilters.add(new QFilter("type", "=", selectTab()));
        // Relations are read through the business data cache, keyed by their primary keys.
        Map<Object, DynamicObject> tenantOrgRelationMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenantorgrelation",
                qFilters.toArray(new QFilter[0]));

        String entryKey = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(selectTab())) {
            entryKey = UNIT_ENTITY;
        }
        // Clears the grid before refilling it; cleanAllEntry repeats the clear only if rows are
        // still present.
        this.getModel().deleteEntryData(entryKey);

        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        cleanAllEntry(entryKey);

        if (CollectionUtils.isEmpty(tenantOrgRelationMap)){
            return;
        }
        // New rows are built from the grid's own entry type so they fit the model.
        EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(entryKey);
        EntryType entryType = (EntryType)entryProp.getItemType();
        for (Map.Entry<Object, DynamicObject> entry : tenantOrgRelationMap.entrySet()){
            DynamicObject relationObject = entry.getValue();
            DynamicObject row = new DynamicObject(entryType);
            // Relation records always keep the org in orgid, along with createtime, tenantid and
            // creator; unit-tab rows copy these into the unit-prefixed fields.
            if (ORG_RELATION_TYPE.equals(selectTab())) {
                row.set(ORG_ID, relationObject.get(ORG_ID));
                row.set(CREATE_TIME, relationObject.get(CREATE_TIME));
                row.set(TENANT_ID,relationObject.get(TENANT_ID));
                row.set(CREATOR,relationObject.get(CREATOR));
            } else {
                row.set(UNIT_ID, relationObject.get(ORG_ID));
                row.set(UNIT_CREATE_TIME, relationObject.get(CREATE_TIME));
                row.set(UNIT_TENANT_ID,relationObject.get(TENANT_ID));
                row.set(UNIT_CREATOR,relationObject.get(CREATOR));
            }
            rows.add(row);
        }
        // Rows are added to the collection directly, so the cache update and the view update are
        // needed for the grid to show them.
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(entryKey);
    }
    private void cleanAllEntry(String entryKey) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);

        if (!rows.isEmpty()) {
            this.getModel().deleteEntryData(entryKey);
        }

    }
    /**
     * Runs after the tab changes, so selectTab inside switchTenantById already returns the new
     * tab's type and the new grid is filled for the focused tenant.
     */
    public void tabSelected(TabSelectEvent event) {
        //切换租户下的组织
        switchTenantById(this.getFocusNodeId());
    }

    /**
     * 刷新左侧树和组织平台
     */
    private void refresh(){
        TreeView tv = this.getControl("treeview");
        // The focus is read before the nodes are deleted so that it can be restored after the
        // rebuild.
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();

        Object focusNodeObjId = Optional.ofNullable(focusNode).orElseGet(Collections::emptyMap).get("id");
        String focusNodeId = null != focusNodeObjId ? focusNodeObjId.toString() : null;
        tv.deleteAllNodes();
        Set<String> tenantObjIds = loadAllTenantTree();
        TreeNode treeNode;
        // Falls back to the root when nothing was focused or the focused tenant is no longer an
        // enabled child, e.g. it was disabled; a focused root tenant also takes this branch
        // because its id is not in tenantObjIds.
        if (CollectionUtils.isEmpty(focusNode) || !tenantObjIds.contains(focusNodeId)){
            treeNode = getRootNode();
            focusNodeId = treeNode.getId();
        } else {
            focusNodeId = String.valueOf(focusNode.get("id"));
            String parentId = null != focusNode.get("parent") ? focusNode.get("parent").toString() : "";
            String text = null != focusNode.get("text") ? focusNode.get("text").toString() : "";
            // Recreates the node from the stored parent and text because focusNode takes a
            // TreeNode.
            treeNode = new TreeNode(parentId, focusNodeId, text);
        }

        tv.focusNode(treeNode);
        // Reloads the grid for the chosen node, replacing the root data that loadAllTenantTree
        // just loaded.
        switchTenantById(focusNodeId);
        this.getView().sendFormAction(tv.getView());

    }

    /**
     * 取左侧树焦点节点的ID
     * @return 焦点节点ID，无焦点时为根节点ID
     */
    private String getFocusNodeId(){
        // Without a focused node the root id is returned, so deleteOrg and handleOrgSelect act on
        // the root tenant, or on -1 when no root tenant exists.
        TreeView treeView = this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String nodeId = getRootNode().getId();
        if(!CollectionUtils.isEmpty(focusNode)){
            nodeId = String.valueOf(focusNode.get("id"));
        }

        return nodeId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the organization list opened by orgF7Select is handled here.
        if (ADV_CON_BAR_ITEM_NEW.equals(actionId)){
            handleOrgSelect(e);
        }
    }
    /**
     * 处理组织选择返回，新增租户组织关系
     * @param e 关闭回调事件
     */
    private void handleOrgSelect(ClosedCallBackEvent e){
        // A cancelled or empty selection changes nothing.
        ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
        if (col == null || col.isEmpty()) {
            return;
        }

        List<Long> orgIds = new ArrayList<>(col.size());
        for (ListSelectedRow row : col) {
            // Each selected row's primary key is cast to Long.
            Long orgId = (Long)row.getPrimaryKeyValue();
            orgIds.add(orgId);
        }
        String entryKey = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(selectTab())) {
            entryKey = UNIT_ENTITY;
        }
        // The returned selection includes the orgs preselected from the grid, and updateRelation
        // skips those already stored; orgs unticked in the list keep their relation, since only
        // deleteOrg removes relations.
        cleanAllEntry(entryKey);
        updateRelation(orgIds, getFocusNodeId());
        switchTenantById(getFocusNodeId());
    }

    /**
     * 检查已存在的租户组织绑定关系，保存尚未绑定的关系
     * @param orgIds 选中的组织ID
     * @param tenantId 当前租户
     */
    private void updateRelation(List<Long> orgIds, String tenantId){
        // Keys are org ids already related to the tenant for the current type; the value repeats
        // the key, and only the keys are read.
        Map<Long, Long> orgIdsMap = new HashMap<>(orgIds.size());
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(ORG_ID, "in", orgIds.toArray()));
        qFilters.add(new QFilter(TENANT_ID, "=", Long.valueOf(tenantId)));
        qFilters.add(new QFilter("type", "=", selectTab()));
        Map<Object, DynamicObject> tenantOrgRelationMap = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ctsy_tenantorgrelation"),
                qFilters.toArray(new QFilter[0]));

        if (!CollectionUtils.isEmpty(tenantOrgRelationMap)){
            for (Map.Entry<Object, DynamicObject> entry : tenantOrgRelationMap.entrySet()){
                DynamicObject relationObj = entry.getValue();
                if(null == relationObj || null == relationObj.get(ORG_ID)){
                    continue;
                }
                DynamicObject orgObj = (DynamicObject)relationObj.get(ORG_ID);
                orgIdsMap.put(orgObj.getLong("id"), orgObj.getLong("id"));
            }
        }
        List<DynamicObject> saveEntryList = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds){
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("ctsy_tenantorgrelation");
            DynamicObject relationObj = new DynamicObject(dataEntityType);
            // Only orgs without a stored relation are saved; e.g. orgIds [10, 20, 30] with 20
            // already bound to the tenant saves two records, for 10 and 30, with the current user
            // and time as creator and create time.
            if(CollectionUtils.isEmpty(orgIdsMap) || !orgIdsMap.containsKey(orgId)){
                relationObj.set(TENANT_ID, Long.valueOf(tenantId));
                relationObj.set(ORG_ID, orgId);
                relationObj.set("type", selectTab());
                relationObj.set(CREATOR, RequestContext.get().getCurrUserId());
                relationObj.set(CREATE_TIME, new Date());
                saveEntryList.add(relationObj);
            }
        }
        // Saves an empty array when every selected org was already bound.
        SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
    }
    /**
     * Buttons become visible only for a non-empty id that is neither "-1" nor the current root id,
     * so both the fallback root and the root tenant hide new and delete.
     */
    private void showAdvconbar(String nodeId){
        boolean isVisible = false;
        if(!StringUtils.isEmpty(nodeId) && !nodeId.equals(ROOT_ID) && !nodeId.equals(getRootNode().getId())){
            isVisible = true;
        }
        this.getView().setVisible(isVisible, new String[]{ADV_CON_BAR_ITEM_NEW});
        this.getView().setVisible(isVisible, new String[]{ADV_CON_BAR_ITEM_DEL});
    }
}
