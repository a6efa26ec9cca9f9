/*
 * Registers a save validator that rejects records with an empty "version", or with both "user" and
 * "usergroup" empty. After the operation transaction, it hands the operation's entities to
 * GatedLaunchUtils with the SAVE operation type.
 */
package kd.bos.base.formplugin;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * 灰度发布[功能名称:灰度发布 灰度应用]-操作插件
 */
public class GatedLaunchAppSaveOptPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Added for whichever operation this plugin is bound to; SaveValidate itself acts only
        // when the operate key is "save".
        e.addValidator(new SaveValidate());
    }

    /**
     * 检测版本不为空，且人员、用户分组不同时为空
     */
    static class SaveValidate extends AbstractValidator {
        @Override
        public void validate() {
            if ("save".equals(getOperateKey())) {
                // The two checks are independent, so one record can receive both error messages.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject baseData = dataEntity.getDataEntity();

                    String version = baseData.getString("version");
                    if (StringUtils.isEmpty(version)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("“版本”不能为空。",
                                        "GatedLaunchAppSaveOptPlugin_1",
                                        "bos-base-formplugin"));
                    }

                    DynamicObjectCollection user = baseData.getDynamicObjectCollection("user");
                    DynamicObjectCollection userGroup = baseData.getDynamicObjectCollection("usergroup");
                    // A null collection is treated the same as an empty one.
                    if ((user == null || user.isEmpty()) && (userGroup == null || userGroup.isEmpty())) {
                        // 不能同时为空
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("“人员”、“用户分组”不能同时为空。",
                                        "GatedLaunchAppSaveOptPlugin_0",
                                        "bos-base-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * The operate key is not checked here, so the entities are passed on with
     * OperationTypeEnum.SAVE for any operation this plugin handles.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 保存后，更新灰度应用用户信息
        GatedLaunchUtils.updateGrayAppUserInfo(e.getDataEntities(), OperationTypeEnum.SAVE);
    }
}
