/*
 * Keeps a single app configuration flagged for scan login (isscan / fisscan). The nested
 * AddValidate validator is registered in onAddValidators and runs before the save. It rejects a
 * save that would leave no configuration holding the flag. After the save transaction,
 * endOperationTransaction clears the flag on every other row of t_bas_wxqyh. It does this under a
 * distributed lock, so two saves cannot run the reset at the same time.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  @Description 企业微信应用参数配置功能点
 *
 *  具体场景:
 *       1.扫码登录场景:对接同一个企业微信,存在多个应用,只能存在真正的一个默认值,即isScan为true
 *
 */
public class WorkWxConfigSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(WorkWxConfigSavePlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AddValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DLock lock = null;
        try {
            // The lock is taken before any data is read and is released in the finally block, even
            // when the update throws.
            lock = DLock.create("base_wx_config_lock");
            lock.lock();
            DynamicObject[] dataEntities = e.getDataEntities();
            if (dataEntities != null && dataEntities.length > 0) {
                // Only the first saved entity drives the reset; other entities in the same batch
                // are not examined here.
                DynamicObject entity = dataEntities[0];
                Object isDefault = entity.get("isscan");
                // isscan may arrive as a Boolean or a String, and toString plus parseBoolean
                // handles both; only a value reading "true" (any case) triggers the reset.
                if (StringUtils.isNotBlank(isDefault) && Boolean.parseBoolean(isDefault.toString())) {
                    Object agentId = entity.get("agentid");
                    Object corpId = entity.get("corpid");
                    // The inner select finds the fid of the row just saved with fisscan='1' for
                    // this agent and corp, and every other row gets fisscan='0'. Example: if rows
                    // A and B are flagged and A is saved with agent 1000002 in its corp, only A
                    // keeps '1'.
                    String sql = "update t_bas_wxqyh set fisscan='0' where fid not in (select fid from (select fid from t_bas_wxqyh where fisscan='1' and fagentid=? and fcorpid=?) b)";
                    List<SqlParameter> params = new ArrayList<>(10);
                    // Parameters bind by position, so fagentid must come before fcorpid to match
                    // the placeholder order in the SQL.
                    params.add(new SqlParameter("FAGENTID", java.sql.Types.VARCHAR, agentId));
                    params.add(new SqlParameter("FCORPID", java.sql.Types.VARCHAR, corpId));
                    DB.update(DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]));
                } else {
                    logger.error("isDefault:值为:" + isDefault.toString());
                }
            }
        } catch (Exception ex) {
            // Rethrown so the save fails and rolls back instead of reporting success.
            logger.error("企业微信应用保存异常:", ex);
            throw ex;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Reads the flagged row as it stands before the save. A save with isscan false fails if it
     * would unset the currently flagged agent and corp, or if no row is flagged at all; any entity
     * with isscan true passes.
     */
    static class AddValidate extends AbstractValidator {
        @Override
        public void validate() {
            if ("save".equals(getOperateKey())) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject baseData = dataEntity.getDataEntity();
                    String agentId = baseData.getString("agentid");
                    String corpId = baseData.getString("corpid");
                    // A missing or non-"true" isscan parses to false, so it counts as clearing the
                    // flag.
                    boolean isScan = Boolean.parseBoolean(baseData.getString("isscan"));
                    String sql = "select fid,fcorpid, fagentid from t_bas_wxqyh where fisscan='1'";
                    // try-with-resources closes the DataSet even when an error message is added.
                    try (DataSet dataSet = getDefault(sql)) {
                        boolean exist = dataSet.hasNext();
                        if (exist) {
                            // Only the first flagged row is compared; column 0 is fid, 1 is
                            // fcorpid and 2 is fagentid, matching the select list.
                            Row row = dataSet.next();
                            String currentCorpId = row.getString(1);
                            String currentAgentId = row.getString(2);
                            // Saving some other configuration with isscan false is allowed; only
                            // turning off the one currently flagged is blocked.
                            if (!isScan && (agentId.equals(currentAgentId) && corpId.equals(currentCorpId))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("当前必须有应用配置用于扫码登录。", "WorkWxConfigSavePlugin_1", "bos-base-formplugin", new Object[0]));
                            }
                        } else {
                            if (!isScan) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("当前必须有应用配置用于扫码登录。", "WorkWxConfigSavePlugin_1", "bos-base-formplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the given SQL without parameters on the base route under the algo key
     * "workWxConfigSavePlugin".
     */
    static DataSet getDefault(String sql) {
        return DB.queryDataSet("workWxConfigSavePlugin", DBRoute.base, sql);
    }
}
