package kd.bos.base;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host for the tests: logs in as an administrator read from bos_user and gives helpers for test data.
 */
public abstract class HostTestSupport {

    protected long adminId;

    @BeforeEach
    void login() {
        DynamicObject admin = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{new QFilter("number", "=", "test_admin")});
        if (admin == null) {
            admin = save("bos_user", "number", "test_admin", "name", "测试管理员", "username", "test_admin", "isadmin", true);
        }
        adminId = (Long) admin.getPkValue();
        loginAs(adminId);
    }

    protected static void loginAs(long userId) {
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        context.setAccountId("1000");
        context.setTenantId("test");
        RequestContext.set(context);
    }

    /** Deletes every row of the entities. */
    protected static void clear(String... entities) {
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity, null);
        }
    }

    /** Saves a new row with the given property, value pairs. */
    protected static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
