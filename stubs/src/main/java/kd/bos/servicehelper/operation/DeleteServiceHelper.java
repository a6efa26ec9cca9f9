// Stand-in for the host platform: deletes rows straight from the database, without operation plug-ins.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = Orm.type(entityName);
        Object[] keys = Arrays.stream(Orm.load(type, filters, null, -1)).map(row -> row.getPkValue()).toArray();
        return Orm.delete(type, keys);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Orm.delete(Orm.type(type.getName()), pks);
    }
}
