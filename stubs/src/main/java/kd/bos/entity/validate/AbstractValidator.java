// Stand-in for the host platform: the base of operation validators; errors keep their data entity out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final Set<Integer> failed = new HashSet<>();

    /** Called by the operation runner before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity == null ? null : dataEntity.getBillPkId(), message));
        if (dataEntity != null) {
            failed.add(dataEntity.getDataEntityIndex());
        }
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }

    /** The indexes of the data entities that failed. */
    public Set<Integer> getFailedIndexes() {
        return failed;
    }
}
