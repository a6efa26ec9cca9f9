// Stand-in for the host platform: a named, typed SQL parameter; the stand-in's JDBC binds its value.
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
