// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The cancel message, else the errors joined. */
    public String getMessage() {
        if (message != null || errors.isEmpty()) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errors) {
            sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + (getMessage() == null ? "" : ": " + getMessage());
    }
}
