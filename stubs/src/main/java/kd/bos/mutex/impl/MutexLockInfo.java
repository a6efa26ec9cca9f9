// Stand-in for the host platform: what a mutual-exclusion lock is taken on (record, entity, operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String id;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String id, String netCtrlId, String netCtrlType, String entityKey, String operationKey,
                         boolean strict, String groupId) {
        this.id = id;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getId() {
        return id;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
