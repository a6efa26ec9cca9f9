/*
 * Checks that the scheduled clean-up removes base data older than its storage days and keeps newer
 * rows. It seeds one old and one recent bos_org row, runs the demo task with storageDays 30, and
 * then asserts on both rows.
 */
package kd.bos.base.task;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.HostTestSupport;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job B5: the scheduled clean-up of old base data. */
class BaseDataClearTaskTest extends HostTestSupport {

    /** The task as an application supplies it: it names the entity to clean up. */
    static class DemoClearTask extends AbstractBaseDataClearTask {
        @Override
        protected void addBaseDataClearParam(List<BaseDataClearParam> baseDataClearParams) {
            baseDataClearParams.add(new BaseDataClearParam("bos_org"));
        }
    }

    private static DynamicObject created(int daysAgo) {
        // The age becomes the suffix of number and name, so created(40) gives "d40", and the two
        // rows stay distinct.
        return save("bos_org", "number", "d" + daysAgo, "name", "d" + daysAgo,
                "createtime", daysFromNow(-daysAgo));
    }

    @Test
    void rowsOlderThanTheStorageDaysAreDeleted() throws InterruptedException {
        // Emptying bos_org first keeps rows left by other tests out of the clean-up.
        clear("bos_org");
        DynamicObject old = created(40);
        DynamicObject recent = created(1);
        // With 30 storage days, the row created 40 days ago is due and the one from yesterday is
        // not.
        new DemoClearTask().execute(RequestContext.get(), Collections.singletonMap("storageDays", "30"));
        // The old row is polled up to 100 times, 50 ms apart, so deletion may finish after execute
        // returns.
        for (int i = 0; i < 100 && BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bos_org") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bos_org"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(recent.getPkValue(), "bos_org"));
    }
}
