/*
 * Deletes records older than a retention period from the entities a subclass registers, as a
 * scheduled task. `execute` takes the day count from the task parameters, asks the subclass to
 * fill the shared parameter list, then starts one thread-pool job per entry. Each job runs
 * `clear`, which checks the entity and its key and date properties, then deletes matching rows in
 * batches of up to 1000 until a query returns nothing. The `storageDays` field is written in
 * `execute` before any job starts and only read by the jobs afterwards.
 */
package kd.bos.base.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 抽象基础资料清理任务。
 * <pre>
 *     此抽象清理任务，根据添加的基础资料清理对象信息，来执行结构化的清理工作。
 * </pre>
 */
public abstract class AbstractBaseDataClearTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(AbstractBaseDataClearTask.class);

    /**
     * 默认状态达标记录数据存储时间（单位：天）
     */
    protected static final String STORAGE_DAYS_KEY = "storageDays";
    protected static final int STORAGE_DAYS_DEFAULT = 30;
    /**
     * 清理数据每批次的数量上限
     */
    protected static final int BATCH_COUNT = 1000;

    private int storageDays;
    /**
     * Filled by the subclass through `addBaseDataClearParam`; null entries are tolerated and
     * skipped with a warning.
     */
    private List<BaseDataClearParam> baseDataClearParamList = new ArrayList<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("【基础数据清理任务】自定义参数：" + params);

        Object storageDaysParam = params.get(STORAGE_DAYS_KEY);
        // A non-numeric value makes `parseInt` throw `NumberFormatException`, so `execute` ends
        // before any clearing starts.
        if (StringUtils.isNotBlank(storageDaysParam)) {
            this.storageDays = Integer.parseInt(storageDaysParam.toString());
        }
        // Zero or a negative value falls back to 30 days, as does a missing parameter while the
        // field still holds its initial 0.
        if (this.storageDays <= 0) {
            this.storageDays = STORAGE_DAYS_DEFAULT;
        }

        // 添加基础资料清理对象信息
        addBaseDataClearParam(this.baseDataClearParamList);
        if (CollectionUtils.isEmpty(this.baseDataClearParamList)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：基础资料清理对象的参数为空。");
            return;
        }

        for (BaseDataClearParam baseDataClearParam : this.baseDataClearParamList) {
            if (baseDataClearParam == null) {
                logger.warn("【基础数据清理任务】清理基础资料数据失败：基础资料清理对象为空。");
                continue;
            }

            // 通过线程池执行清理
            ThreadPools.executeOnce("AbstractBaseDataClearTask" + baseDataClearParam.getEntityName(), () -> clear(baseDataClearParam));
        }
    }

    /**
     * 根据本抽象类定义逻辑，完成基础资料数据清理。
     *
     * @param baseDataClearParam 基础资料清理对象的参数
     */
    private void clear(BaseDataClearParam baseDataClearParam) {
        // Checks run in this order: entity name, metadata, key property, date property. Any
        // failure logs a warning and skips only this entity.
        String entityName = baseDataClearParam.getEntityName();
        if (StringUtils.isBlank(entityName)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：实体标识的参数“entityName”为空。");
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (entityType == null) {
            logger.warn(String.format("【基础数据清理任务】清理基础资料数据失败：实体“%s”不存在。", entityName));
            return;
        }

        String primaryKey = baseDataClearParam.getPkPropertyName();
        if (StringUtils.isBlank(primaryKey)) {
            // A blank key property falls back to "id", which must still exist on the entity.
            primaryKey = "id";
        }
        if (entityType.getProperty(primaryKey) == null) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：主键属性名的参数“pkPropertyName”不存在。");
            return;
        }

        String datePropertyName = baseDataClearParam.getDatePropertyName();
        // A blank date property falls back to "createtime" only if the entity has it; otherwise
        // the blank check below rejects the entity.
        if (StringUtils.isBlank(datePropertyName) && entityType.getProperty("createtime") != null) {
            datePropertyName = "createtime";
        }
        if (StringUtils.isBlank(datePropertyName)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：日期属性名的参数“datePropertyName”为空。");
            return;
        }
        if (entityType.getProperty(datePropertyName) == null) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：日期属性名的参数“datePropertyName”不存在。");
            return;
        }
        int count = 0;
        // The cutoff comes from `Utils.getDate` with the negated day count, for example -30 under
        // the default, and only rows whose date is strictly earlier are selected.
        QFilter qFilter = new QFilter(datePropertyName, "<", Utils.getDate(-this.storageDays));
        QFilter[] qFilters = new QFilter[]{qFilter};
        // Each pass queries again from the start instead of paging, because the previous pass
        // deleted what it read. The loop exits only through the empty-result `break`.
        do {
            // The try block closes the `DataSet` each pass, and the limit of `BATCH_COUNT` caps
            // each batch at 1000 keys.
            try (final DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractBaseDataClearTask" + entityName, entityName, primaryKey, qFilters, "", BATCH_COUNT)) {
                if (!dataSet.hasNext()) {
                    break;
                }

                List<Object> deleteIdList = new ArrayList<>(BATCH_COUNT);
                for (Row row : dataSet) {
                    deleteIdList.add(row.get(primaryKey));
                }
                int currentCount = deleteIdList.size();

                // 基础资料删除
                DeleteServiceHelper.delete(entityType, deleteIdList.toArray(new Object[currentCount]));
                // The total grows batch by batch, so 2500 matching rows are counted as 1000 + 1000
                // + 500.
                count += currentCount;
            }
        } while (true);
        logger.info(entityType.getName() + "【基础数据清理任务】基础资料数据清理数量：" + count);
    }

    /**
     * 添加基础资料清理对象的信息
     *
     * @param baseDataClearParams 基础资料清理对象的参数列表
     */
    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> baseDataClearParams);

    /**
     * 基础资料清理对象的参数
     */
    protected static class BaseDataClearParam {

        /**
         * 实体标识
         */
        private String entityName;
        /**
         * 主键属性名
         */
        private String pkPropertyName = "id";
        /**
         * 日期属性名
         */
        private String datePropertyName = "createtime";

        /**
         * @param entityName 实体标识
         */
        public BaseDataClearParam(String entityName) {
            // Key and date property names start as "id" and "createtime". Setting either to blank
            // makes `clear` apply its own fallbacks instead.
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getPkPropertyName() {
            return pkPropertyName;
        }

        public void setPkPropertyName(String pkPropertyName) {
            this.pkPropertyName = pkPropertyName;
        }

        public String getDatePropertyName() {
            return datePropertyName;
        }

        public void setDatePropertyName(String datePropertyName) {
            this.datePropertyName = datePropertyName;
        }
    }
}
