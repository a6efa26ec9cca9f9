// Stand-in for the host platform: mutual-exclusion locks on data (entity, operation, record), held in this process.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    /** entity/operation/record to the page that holds the lock. */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    private static String key(String entityKey, String operationKey, String id) {
        return entityKey + "/" + operationKey + "/" + id;
    }

    /** Takes the lock for the view's page; false with the reason when another page holds it. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder failInfo) {
        String holder = RequestContext.get().getUserId() + "/" + view.getPageId();
        String held = LOCKS.putIfAbsent(key(info.getEntityKey(), info.getOperationKey(), info.getId()), holder);
        if (held == null || held.equals(holder)) {
            return true;
        }
        failInfo.append(ResManager.loadKDString("数据已被锁定，正在被其他操作使用，请稍后再试。", "MutexHelper_0", "bos-mutex"));
        return false;
    }

    public static boolean release(String entityKey, String operationKey, String id) {
        return LOCKS.remove(key(entityKey, operationKey, id)) != null;
    }
}
