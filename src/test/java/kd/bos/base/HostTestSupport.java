package kd.bos.base;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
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
        adminId = (Long) user("test_admin", "name", "测试管理员", "isadmin", true).getPkValue();
        loginAs(adminId);
    }

    /** The user of bos_user with that number (also its user name); saved with the given pairs when there is none. */
    protected static DynamicObject user(String number, Object... pairs) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{new QFilter("number", "=", number)});
        return user != null ? user : update(set(BusinessDataServiceHelper.newDynamicObject("bos_user"), "number", number, "username", number), pairs);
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

    /** Sets the given property, value pairs on the row. */
    protected static DynamicObject set(DynamicObject row, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /** Sets the pairs on the row and saves it. */
    protected static DynamicObject update(DynamicObject row, Object... pairs) {
        SaveServiceHelper.save(new DynamicObject[]{set(row, pairs)});
        return row;
    }

    /** Saves a new row with the given property, value pairs. */
    protected static DynamicObject save(String entity, Object... pairs) {
        return update(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** The last thing the view showed. */
    protected static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** The user picks the rows in a lookup list and confirms. */
    protected static void pick(ListView picker, Object... pks) {
        picker.select(pks);
        picker.returnSelected();
    }

    /** Now, moved by whole days (negative: in the past). */
    protected static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }
}
