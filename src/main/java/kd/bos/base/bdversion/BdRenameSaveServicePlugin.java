/*
 * Saves base-data renames by writing the new name back into each referenced base-data object
 * during validation, so a rename record passes only if that write-back succeeds. validate groups
 * the rename records by target entity and keeps a map from base-data id to record. The first
 * invokeSaveOperation then loads each entity's objects, rejects records whose name field is
 * missing or unchanged, and sets the new names. The second invokeSaveOperation runs one nested
 * save per entity. Errors from that save are attached to the matching rename records, and an error
 * without a primary key aborts the whole validation.
 */
package kd.bos.base.bdversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description : 基础资料改名保存操作插件
 */
public class BdRenameSaveServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Because the validator performs the real save, any failure of the nested base-data save shows
     * up as a validation error on the rename record and not as a separate failure.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加自定义校验器，回写保存基础资料并反馈保存时的业务错误信息
        e.addValidator(new BdRenameValidator());
    }

    /**
     * Does the write-back inside validate(), using the records held in this.dataEntities; it keeps
     * no state between calls.
     */
    static class BdRenameValidator extends AbstractValidator {

        @Override
        public void validate() {
            // 基础资料id、名称改动记录映射
            Map<String, ExtendedDataEntity> bdDataEntityMap = new HashMap<>(this.dataEntities.length);
            // 基础资料标识、基础资料id列表映射
            Map<String, List<String>> entityPkMap = new HashMap<>(this.dataEntities.length);
            // A later record with the same basedataid replaces the earlier one in bdDataEntityMap,
            // while that id is still added to its entity's list a second time.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject renameObj = dataEntity.getDataEntity();
                String baseDataId = renameObj.getString("basedataid");
                bdDataEntityMap.put(baseDataId, dataEntity);
                String baseDataEntityId = renameObj.getString("basedataentityid");
                // The list is created the first time an entity number appears; for example records
                // (id 1, e1), (id 2, e1) and (id 3, e2) give {e1: [1, 2], e2: [3]}.
                entityPkMap.computeIfAbsent(baseDataEntityId, v -> new ArrayList<>(this.dataEntities.length)).add(baseDataId);
            }
            invokeSaveOperation(bdDataEntityMap, entityPkMap);
        }

        /**
         * 调用保存操作进行实际保存
         *
         * @param entityPkMap 基础资料标识、基础资料id映射
         */
        private void invokeSaveOperation(Map<String, ExtendedDataEntity> bdDataEntityMap, Map<String, List<String>> entityPkMap) {
            // 获取基础资料主键id集合
            for (Map.Entry<String, List<String>> entry : entityPkMap.entrySet()) {
                // The ids are collected as strings, so they are converted to the entity's
                // primary-key type before loading.
                List<Object> pks = getObjectPks(entry.getValue(), entry.getKey());
                Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(new Object[pks.size()]), entry.getKey());
                // When nothing loads for an entity, it is skipped without adding errors to its
                // rename records.
                if (baseDataMap == null || baseDataMap.isEmpty()) {
                    continue;
                }
                // The name field is resolved from the first loaded object and reused for the rest
                // of this entity; if it comes back blank, each record of the entity is rejected.
                String nameFieldId = null;
                // 基础资料id、版本参数映射
                Map<Object, Map<String, Object>> nameVersionParams = new HashMap<>(baseDataMap.size());
                // 缓存改名成功的基础资料对象，用于方法结束后进行保存操作
                List<DynamicObject> baseDataObjList = new ArrayList<>(baseDataMap.size());
                for (Map.Entry<Object, DynamicObject> bdEntry : baseDataMap.entrySet()) {
                    // The loaded map's key is turned back into a string so it matches the string
                    // ids used as keys in bdDataEntityMap.
                    String pk = bdEntry.getKey().toString();
                    DynamicObject baseDataObj = bdEntry.getValue();
                    ExtendedDataEntity dataEntity = bdDataEntityMap.get(pk);
                    DynamicObject nameHistoryObj = dataEntity.getDataEntity();
                    nameFieldId = nameFieldId == null ? BdVersionUtils.getNameFieldId(baseDataObj) : nameFieldId;
                    if (StringUtils.isBlank(nameFieldId)) {
                        addErrorMessage(bdDataEntityMap.get(pk), ResManager.loadKDString("基础资料未设置“名称字段”。", "BdRenameSaveServicePlugin_0", "bos-base-formplugin", new Object[0]));
                        continue;
                    }
                    ILocaleString newName = nameHistoryObj.getLocaleString("name");
                    // 判断“新名称”是否与源“名称”相同，相同则提示错误
                    if (!BdVersionUtils.isNameChanged(baseDataObj.getLocaleString(nameFieldId), newName)) {
                        addErrorMessage(bdDataEntityMap.get(pk), ResManager.loadKDString("“名称”不能与“原名称”相同，请修改。",
                                "BdRenameSaveServicePlugin_1", "bos-base-formplugin", new Object[0]));
                        continue;
                    }
                    // The change is made in memory only; just the objects that reach this point
                    // are persisted, by the save call after the loop.
                    baseDataObj.set(nameFieldId, newName);
                    baseDataObjList.add(baseDataObj);
                    // 版本起始日期即为改名记录的名称起始日期
                    Map<String, Object> items = new HashMap<>(4);
                    // The start date is keyed by the base-data primary key and travels to the
                    // nested save as JSON in the nameVersionParameters option variable.
                    items.put("name$version$startdate", nameHistoryObj.get("startdate"));
                    nameVersionParams.put(bdEntry.getKey(), items);
                }
                // 执行保存操作
                invokeSaveOperation(bdDataEntityMap, entry.getKey(), baseDataObjList, nameVersionParams);
            }
        }

        /**
         * Returns Long values when the entity's primary key is a LongProp, for example "100"
         * becomes 100L, and the original strings otherwise; a non-numeric string with a LongProp
         * key throws NumberFormatException.
         */
        private List<Object> getObjectPks(List<String> strPks, String entityNumber) {
            List<Object> res = new ArrayList<>();
            ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                strPks.stream().forEach(strId -> res.add(Long.valueOf(strId)));
            } else {
                strPks.stream().forEach(strId -> res.add(strId));
            }
            return res;
        }

        /**
         * @param baseDataEntityId  基础资料标识
         * @param baseDataObjList   需要保存的基础资料对象列表
         * @param nameVersionParams 参数
         * @param bdDataEntityMap   基础资料id、名称改动记录映射
         * @description 调用选项变量中指定的保存操作，回写保存基础资料
         */
        private void invokeSaveOperation(Map<String, ExtendedDataEntity> bdDataEntityMap, String baseDataEntityId, List<DynamicObject> baseDataObjList, Map<Object, Map<String, Object>> nameVersionParams) {
            // An empty list means every record of this entity already failed a check above, so no
            // save is run.
            if (baseDataObjList.isEmpty()) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            String saveOperateKey = null;
            // The variable holds a JSON map whose entries are all copied onto the nested save's
            // option, and its baseDataSaveOperateKey entry picks the operation; for example
            // {"baseDataSaveOperateKey":"submit","a":"1"} runs "submit" with variable a=1.
            String optionVariables = getOption().getVariableValue("nameVersionCustomOptionVariables", null);
            if (StringUtils.isNotBlank(optionVariables)) {
                Map<String, String> nameVersionOptionVariableMap = SerializationUtils.fromJsonString(optionVariables, Map.class);
                saveOperateKey = nameVersionOptionVariableMap.get("baseDataSaveOperateKey");
                for (Map.Entry<String, String> paramEntry : nameVersionOptionVariableMap.entrySet()) {
                    operateOption.setVariableValue(paramEntry.getKey(), paramEntry.getValue());
                }
            }
            // When no custom key is given, the nested operation is "save".
            saveOperateKey = StringUtils.isBlank(saveOperateKey) ? "save" : saveOperateKey;
            // Set after the custom entries are copied, so it overrides any custom entry with the
            // same name.
            operateOption.setVariableValue("nameVersionParameters", SerializationUtils.toJsonString(nameVersionParams));
            OperationResult opResult = OperationServiceHelper.executeOperate(saveOperateKey, baseDataEntityId, baseDataObjList.toArray(new DynamicObject[baseDataObjList.size()]), operateOption);
            List<IOperateInfo> errorInfoList = opResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(errorInfoList)) {
                return;
            }
            for (IOperateInfo info : errorInfoList) {
                Object pkValue = info.getPkValue();
                // An error with no primary key can't be tied to one rename record, so the whole
                // validation is aborted with its message.
                if (pkValue == null) {
                    throw new KDBizException(info.getMessage());
                }
                // An error with a primary key goes to the rename record whose basedataid string
                // equals that key.
                addErrorMessage(bdDataEntityMap.get(pkValue.toString()), info.getMessage());
            }
        }
    }

}
