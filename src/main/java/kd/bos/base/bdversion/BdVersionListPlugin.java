/*
 * Adds rename and name-history buttons to a base-data list. beforeBindData hides both buttons when
 * the entity has no name versioning. beforeItemClick checks the selected rows and cancels a bad
 * click, so the operation never runs. After an operation succeeds, afterDoOperation opens a modal
 * form. For a rename, it first takes a mutex lock on the record. When the rename form closes with
 * a Map, closedCallBack refreshes the list and patches the matching tree node's text.
 */
package kd.bos.base.bdversion;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Title 基础资料名称版本表listplugin
 */
public class BdVersionListPlugin extends AbstractListPlugin {
    /**
     * Used as the project name for every ResManager string lookup in this class.
     */
    private static final String SYSTEM_TYPE="bos-base-formplugin";
    private static final String TBL_NAMEHISTORY = "tblnamehistory";
    private static final String TBL_NAMEHISTORYVIEW = "tblnamehistoryview";
    private static final String OPERATE_NAMEHISTORY = "namehistory";
    private static final String OPERATE_NAMEHISTORYVIEW = "namehistoryview";
    /**
     * Page-cache key for the create org that orgHasRightRename compares with the record's
     * createorg.
     */
    private static final String CACHEKEY_CREATEORG = "createOrg";
    private static final String PRO_CREATEORG = "createorg";


    @Override
    public void beforeBindData(EventObject e) {
        // The entity type id is the base-data entity number that every later service lookup in
        // this class is keyed on.
        String entityNumber = ((ListView)getView()).getEntityTypeId();
        if(!BaseDataServiceHelper.isEnableNameVersion(entityNumber)){
            getView().setVisible(Boolean.FALSE, TBL_NAMEHISTORY,TBL_NAMEHISTORYVIEW);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        OperationResult operationResult = eventArgs.getOperationResult();
        // A null or failed result returns here, so neither form opens when the operation's own
        // validation rejects the call.
        if(operationResult == null || !operationResult.isSuccess()) {return;}

        String operateKey = eventArgs.getOperateKey();
        // These are operate keys; the toolbar item keys are the TBL_ constants checked in
        // beforeItemClick.
        if(OPERATE_NAMEHISTORY.equals(operateKey)) {
            showRenameForm(eventArgs);
        } else if(OPERATE_NAMEHISTORYVIEW.equals(operateKey)) {
            showNameHistoryForm();
        }
    }

    private void showRenameForm(AfterDoOperationEventArgs eventArgs){
        ListView listView = (ListView) getView();
        String entityNumber =  listView.getEntityTypeId();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        // Row 0 is the one record, because beforeItemClick cancels the click unless exactly one
        // row is selected.
        Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
        //互斥检查
        StringBuilder failInfo = new StringBuilder();
        // The lock is keyed by the record's primary key, the entity number and the "modify"
        // operate key, so other holders of that lock on the same record conflict with this rename.
        MutexLockInfo lockInfo = new MutexLockInfo(primaryKeyValue.toString(), "", null,
                entityNumber, BdVersionUtils.MUTEX_OPERATE_KEY, false,"default");
        boolean isMutexLocked = MutexHelper.require(getView(), lockInfo, failInfo);
        // When the lock is refused, the text gathered in failInfo is shown as a tip and no form
        // opens.
        if(!isMutexLocked){getView().showTipNotification(failInfo.toString());return;}

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BdVersionUtils.BOS_BDRENAME);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BdVersionUtils.BASE_DATA_ID,primaryKeyValue);
        parameter.setCustomParam(BdVersionUtils.BASE_DATA_ENTITY_ID,entityNumber);

        // This assumes the event source is a DefaultEntityOperate. The option variable is passed
        // through unchanged, and it is null when the operation does not define it.
        String nameVersionCustomOptionVariables = ((DefaultEntityOperate) eventArgs.getSource()).getOption()
                .getVariableValue(BdVersionUtils.NAME_VERSION_CUSTOM_OPTION_VARIABLES, null);
        parameter.setCustomParam(BdVersionUtils.NAME_VERSION_CUSTOM_OPTION_VARIABLES,nameVersionCustomOptionVariables);

        // The callback action id equals the form id, and closedCallBack filters on that value.
        parameter.setCloseCallBack(new CloseCallBack(this, BdVersionUtils.BOS_BDRENAME));
        getView().showForm(parameter);
    }

    private void showNameHistoryForm(){
        ListView listView = (ListView) getView();
        String entityNumber =  listView.getEntityTypeId();
        ListSelectedRowCollection rows = listView.getSelectedRows();

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // No close callback is set, so closing the history list triggers no refresh.
        parameter.setFormId("bos_bdnamehistorylist");
        parameter.setCustomParam(BdVersionUtils.BASE_DATA_ID,rows.get(0).getPrimaryKeyValue());
        parameter.setCustomParam(BdVersionUtils.BASE_DATA_ENTITY_ID,entityNumber);
        getView().showForm(parameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        // The key is lower-cased so that it matches the lowercase TBL_ constants whatever case the
        // item key arrives in.
        String itemKey = evt.getItemKey().toLowerCase();

        ListView listView = (ListView) getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();

        // Checks run in a fixed order: row count, then create org, then personalization. Each
        // failure shows a notice and cancels the event, so the rename operation never starts.
        if(TBL_NAMEHISTORY.equals(itemKey)) {
            if (rows.size() != 1){
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择一条数据。",
                        "BdVersionListPlugin_2",SYSTEM_TYPE)));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if(!orgHasRightRename()){
                getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。",
                        "BdVersionListPlugin_4",SYSTEM_TYPE));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // This reads row 0, so it relies on the count check above having left exactly one row.
            checkCustomBaseData(evt,listView);
        } else if(TBL_NAMEHISTORYVIEW.equals(itemKey)){
            // Viewing history only needs one selected row; the org and personalization checks are
            // skipped.
            if (rows.size() != 1){
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择一条数据。",
                        "BdVersionListPlugin_2",SYSTEM_TYPE)));
                evt.setCancel(Boolean.TRUE);
                return;
            }
        }
    }

    /**
     * Renaming is allowed when no create org is cached, when the entity is not under base-data
     * control, or when it has no createorg property. A record no longer there passes, so the check
     * that follows reports it. Otherwise the record's stored createorg must equal the cached value
     * as a string.
     */
    private Boolean orgHasRightRename(){
        String createOrg = getPageCache().get(CACHEKEY_CREATEORG);
        if(StringUtils.isEmpty(createOrg)){
            return Boolean.TRUE;
        }
        ListView listView = (ListView) getView();
        String entityNumber =  listView.getEntityTypeId();
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if(!isBaseDataCtrl){return Boolean.TRUE;}
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if(!dataEntityType.getProperties().containsKey(PRO_CREATEORG)){return Boolean.TRUE;}
        ListSelectedRowCollection rows = listView.getSelectedRows();
        Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
        DynamicObject obj = QueryServiceHelper.queryOne(entityNumber,PRO_CREATEORG,
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        if (obj == null) {return Boolean.TRUE;}
        // Compares as strings, so a stored org id 100 matches a cached "100". A null createorg
        // becomes "null" and fails unless the cache holds that text.
        if (String.valueOf(obj.get(PRO_CREATEORG)).equals(createOrg)) {return Boolean.TRUE;}
        return Boolean.FALSE;
    }

    private void checkCustomBaseData(BeforeItemClickEvent evt,ListView listView) {
        String entityNumber = listView.getEntityTypeId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Entities whose metadata lacks the master-id property skip the personalization check
        // entirely.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityNumber);
        if(dataEntityType.getProperties().get(masteridPropName) == null) {
            return;
        }
        Object id = listView.getSelectedRows().get(0).getPrimaryKeyValue();
        // Only the master-id property is loaded, since that is all the comparison below needs.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber, masteridPropName);
        if(dyn == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。","BdVersionListPlugin_0",SYSTEM_TYPE));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        // A record whose master id points elsewhere is a personalized copy. For example, id 200
        // with master id 100 differs, so the rename is cancelled; id 100 with master id 100
        // passes.
        if(!Objects.equals(id, dyn.get(masteridPropName))) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("个性化的数据不支持“改名”操作。",
                            "BdVersionListPlugin_3",SYSTEM_TYPE)));
            evt.setCancel(Boolean.TRUE);
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the rename form's callback is handled; other closed forms are ignored.
        if(!BdVersionUtils.BOS_BDRENAME.equals(event.getActionId())) {return;}

        Object returnData = event.getReturnData();
        // Any non-Map return, including null, leaves the list untouched.
        if(!(returnData instanceof java.util.Map)){return;}

        ListView listView = (ListView)getView();
        // The list is refreshed first; the tree patch below runs only for lists with a tree whose
        // root is loaded.
        listView.refresh();

        ITreeListView treeListView = listView.getTreeListView();
        if(treeListView == null){return;}
        TreeNode root = treeListView.getTreeModel().getRoot();
        if(root == null){return;}

        @SuppressWarnings("unchecked")
        Map<String,Object> result = (Map<String,Object>)returnData;
        // The returned map is read for the keys id, name and oldName; the node is looked up by the
        // id's string form.
        TreeNode treeNode = root.getTreeNode(String.valueOf(result.get("id")));
        if(treeNode == null){return;}
        if (treeNode.getText() == null) {
            treeNode.setText(String.valueOf(result.get("name")));
        } else {
            // Every occurrence of the old name inside the node text is replaced, which keeps any
            // surrounding text. For example, "01 Sales" with oldName "Sales" and name "Marketing"
            // becomes "01 Marketing".
            treeNode.setText(treeNode.getText().replace(String.valueOf(result.get("oldName")),String.valueOf(result.get("name"))));
        }
        // The changed node is pushed to the tree view, and the root is then set back on the model.
        treeListView.getTreeView().updateNode(treeNode);
        treeListView.getTreeModel().setRoot(root);
    }
}
