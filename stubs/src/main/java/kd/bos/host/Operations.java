// Stand-in host: runs an entity operation as the platform does: its plug-ins' hooks, the validators, the persistence
// in a transaction, then the after-commit hook; errors come back in the OperationResult.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

public final class Operations {

    private Operations() {
    }

    /** The operation's type (save, delete, submit, audit, donothing, …); the key itself when the metadata has none. */
    public static String typeOf(MainEntityType type, String operationKey) {
        JSONObject op = type.getMeta().getOperation(operationKey);
        return op == null || op.getString("type") == null ? operationKey : op.getString("type");
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] rows, OperateOption option) {
        MainEntityType type = Orm.type(entity);
        JSONObject op = type.getMeta().getOperation(operationKey);
        if (op == null) {
            throw new KDException("No operation " + operationKey + " on " + entity);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : FormMeta.strings(op.getJSONArray("plugins"))) {
            AbstractOperationServicePlugIn plugin = Plugins.create(name);
            plugin.initialize(operationKey, opOption);
            plugins.add(plugin);
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
                plugin.onAddValidators(add);
            }
            DynamicObject[] valid = validate(operationKey, opOption, rows, add.getValidators(), result);
            if (valid.length == 0) {
                result.setSuccess(rows.length == 0);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid, operationKey);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            String operationType = typeOf(type, operationKey);
            // On the platform each plug-in also gets beginOperationTransaction once the
            // transaction opens; this stub goes straight from beforeExecuteOperationTransaction to
            // persisting, so that hook never runs here.
            Jdbc.begin();
            try {
                NameVersions.record(type, operationType, valid, opOption);
                persist(type, operationType, valid);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(valid, operationKey);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(end);
                }
            } catch (RuntimeException e) {
                // When the transaction fails, the platform calls rollbackOperation on the
                // plug-ins; this stub only marks the rollback and rethrows, so no plug-in hears of
                // it.
                Jdbc.markRollback();
                throw e;
            } finally {
                Jdbc.end();
            }
            for (DynamicObject row : valid) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(valid, operationKey);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        } catch (KDException e) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, e.getMessage()));
        }
        // The platform raises onReturnOperation on the plug-ins before giving back the result;
        // this stub returns without calling it.
        return result;
    }

    private static DynamicObject[] validate(String operationKey, OperateOption option, DynamicObject[] rows,
                                            List<AbstractValidator> validators, OperationResult result) {
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (int i = 0; i < rows.length; i++) {
                if (!failed.contains(i)) {
                    entities.add(new ExtendedDataEntity(rows[i], i));
                }
            }
            validator.initialize(entities.toArray(new ExtendedDataEntity[0]), operationKey, option);
            validator.preparePropertys();
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
            failed.addAll(validator.getFailedIndexes());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!failed.contains(i)) {
                valid.add(rows[i]);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static void persist(MainEntityType type, String operationType, DynamicObject[] rows) {
        switch (operationType) {
            case "save":
                Orm.save(rows);
                break;
            case "delete":
                Orm.delete(type, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
                break;
            case "submit":
                setAndSave(rows, "status", "B");
                break;
            case "audit":
                setAndSave(rows, "status", "C");
                break;
            case "unaudit":
                setAndSave(rows, "status", "A");
                break;
            case "enable":
                setAndSave(rows, "enable", "1");
                break;
            case "disable":
                setAndSave(rows, "enable", "0");
                break;
            default:
                break;
        }
    }

    private static void setAndSave(DynamicObject[] rows, String property, String value) {
        for (DynamicObject row : rows) {
            if (row.containsProperty(property)) {
                row.set(property, value);
            }
        }
        Orm.save(rows);
    }
}
