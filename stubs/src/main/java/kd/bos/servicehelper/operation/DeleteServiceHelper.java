// Stand-in for the host platform: deletes rows straight from the database, without operation plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(Orm.type(entityName), filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Orm.delete(Orm.type(type.getName()), pks);
    }
}
