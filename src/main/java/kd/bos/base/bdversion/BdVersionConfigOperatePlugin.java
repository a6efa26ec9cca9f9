/*
 * Validates saves of base-data version configuration records. onPreparePropertys loads the fields
 * the validator reads. The validator then rejects a record when no business object is set, when
 * the object's entity is not a base-data type with name history enabled, or when its name field is
 * not "name".
 */
package kd.bos.base.bdversion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description : 基础资料版本配置保存操作插件
 */
public class BdVersionConfigOperatePlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-base-formplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the listed fields are loaded for the operation, so these keys must be added for the
        // validator to read them.
        e.getFieldKeys().add("basedataid");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BdVersionConfigEnableValidator());
    }

    private static class BdVersionConfigEnableValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                // 业务对象为空，提示错误
                DynamicObject baseDataDyn = extendedDataEntity.getDataEntity().getDynamicObject("basedataid");
                if (baseDataDyn == null) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("业务对象为空，请重新设置。", "BdVersionConfigOperatePlugin_2", SYSTEM_TYPE, new Object[0]));
                } else {
                    // 业务对象未开启“支持名称历史”配置，提示错误
                    String numberFieldId = BdVersionUtils.getNumberFieldId(baseDataDyn);
                    // The entity number is read through the object's own number field, since the
                    // field id can differ between objects.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataDyn.getString(numberFieldId));
                    // The instanceof test runs before the cast, so an entity type that is not a
                    // base-data type fails here without the cast being reached.
                    if (!(dataEntityType instanceof BasedataEntityType) || !((BasedataEntityType) dataEntityType).isEnableNameVersion()) {
                        addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("业务对象“%s”未启用“支持名称历史”配置，请联系管理员。", "BdVersionConfigOperatePlugin_0", SYSTEM_TYPE, new Object[0]),
                                extendedDataEntity.getDataEntity().getString("name")));
                    }
                    // 业务对象的名称字段需要设置为“名称”
                    if (!"name".equals(BdVersionUtils.getDataEntityTypeNameFieldId(dataEntityType))) {
                        addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("业务对象“%s”的“名称字段”需要设置为“名称”，请重新设置。", "BdVersionConfigOperatePlugin_1", SYSTEM_TYPE, new Object[0]),
                                extendedDataEntity.getDataEntity().getString("name")));
                    }

                }
            }
        }
    }
}
