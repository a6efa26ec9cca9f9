// Stand-in for the host platform: reads the rows a list shows (its entity's rows under the list's filters).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private MainEntityType entityType;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the list before it reads. */
    public void setListContext(MainEntityType entityType, List<QFilter> filters, String orderBy) {
        this.entityType = entityType;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType);
        DynamicObject[] all = Orm.load(entityType, filters.toArray(new QFilter[0]), orderBy, -1);
        for (int i = start; i < all.length && i - start < limit; i++) {
            rows.add(all[i]);
        }
        return rows;
    }
}
