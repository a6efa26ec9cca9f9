/*
 * Fills a list form with the name history of one base-data record. It reads the entity number from
 * the basedataentityid custom parameter and the record id through
 * BdVersionUtils.getBaseDataParameter, then loads the record. Each row of its name$version entry
 * is copied into the form's entryentity, newest start date first. A missing parameter, a vanished
 * record or an entity without name$version stops the work with a notification; an empty history
 * leaves the list empty with no message.
 */
package kd.bos.base.bdversion;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料曾用名查询插件
 *
 */
public class BdNameHistoryListPlugin extends AbstractListPlugin {

    private final static Log log = LogFactory.getLog(BdNameHistoryListPlugin.class);
    /**
     * Resource project key passed to ResManager.loadKDString for every message this plugin shows.
     */
    private final static String SYSTEM_TYPE = "bos-base-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        log.debug("基础资料曾用名查询表单参数：" + formShowParameter.getCustomParams());

        String entityNumber = formShowParameter.getCustomParam("basedataentityid");
        Object id = BdVersionUtils.getBaseDataParameter(this.getView());
        // Both the entity number and the record id are needed for the load below; if either is
        // absent a tip is shown and no rows are created.
        if (entityNumber == null || id == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请通过参数指定要查询的基础资料。",
                            "BdNameHistoryListPlugin_0", SYSTEM_TYPE));
            return;
        }
        DynamicObject baseDataDyn = BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber);
        if (baseDataDyn == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("基础资料已不存在，请刷新重试。",
                            "BdNameHistoryListPlugin_1", SYSTEM_TYPE));
            return;
        }
        // Checking the type for name$version first tells an entity without name versioning (an
        // error) apart from a record that simply has no history rows (silent return below).
        DynamicProperty nameVersionEntryProp = baseDataDyn.getDynamicObjectType().getProperty("name$version");
        if (nameVersionEntryProp == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("基础资料元数据未启用“支持名称版本化”的配置。",
                            "BdNameHistoryListPlugin_2", SYSTEM_TYPE));
            return;
        }

        DynamicObjectCollection nameVersionCol = baseDataDyn.getDynamicObjectCollection("name$version");
        if (nameVersionCol == null || nameVersionCol.isEmpty()) {
            return;
        }

        // 生效起始日期大的在前面，生效起始日期相同的，以创建时间最近为准
        List<DynamicObject> sortedNameVersionCol = nameVersionCol.stream().sorted((o1, o2) -> {
            // Sorts descending by start date, then by create time for equal start dates; e.g. rows
            // (start 5, created 1), (start 5, created 2) and (start 3, created 0) end up ordered
            // (5,2), (5,1), (3,0).
            int compareResult = o2.getDate("name$version$startdate").compareTo(o1.getDate("name$version$startdate"));
            if (compareResult == 0) {
                compareResult = o2.getDate("name$version$createtime").compareTo(o1.getDate("name$version$createtime"));
            }
            return compareResult;
        }).collect(Collectors.toList());

        // Rows are created and filled between beginInit and endInit, so endInit must run after the
        // loop for the model to leave its initialization state.
        getModel().beginInit();
        // Creates exactly one entry row per history row, so entry index i lines up with sorted
        // index i in the loop.
        getModel().batchCreateNewEntryRow("entryentity", sortedNameVersionCol.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < sortedNameVersionCol.size(); i++) {
            DynamicObject nameHistoryObj = sortedNameVersionCol.get(i);
            DynamicObject dynamicObject = entryEntity.get(i);
            dynamicObject.set("name", nameHistoryObj.get("name$version$name"));
            dynamicObject.set("startdate", nameHistoryObj.get("name$version$startdate"));
            dynamicObject.set("enddate", nameHistoryObj.get("name$version$enddate"));
            // The boolean enable flag is stored as text: "1" when true, "0" when false.
            dynamicObject.set("enable", nameHistoryObj.getBoolean("name$version$enable") ? "1" : "0");
            dynamicObject.set("creator", nameHistoryObj.get("name$version$creator"));
            dynamicObject.set("createtime", nameHistoryObj.get("name$version$createtime"));
            dynamicObject.set("modifier", nameHistoryObj.get("name$version$modifier"));
            dynamicObject.set("modifytime", nameHistoryObj.get("name$version$modifytime"));
        }
        getModel().endInit();
    }
}
