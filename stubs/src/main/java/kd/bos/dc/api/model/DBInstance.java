// Stand-in for the host platform: one database of the data centre, for a route.
package kd.bos.dc.api.model;

public class DBInstance {

    private final String routeKey;
    private final String dbtype;
    private final String readOnly;
    private final String dbuser;
    private final String dbInstance;

    public DBInstance(String routeKey, String dbtype, String readOnly, String dbuser, String dbInstance) {
        this.routeKey = routeKey;
        this.dbtype = dbtype;
        this.readOnly = readOnly;
        this.dbuser = dbuser;
        this.dbInstance = dbInstance;
    }

    public String getRouteKey() {
        return routeKey;
    }

    /** The database type code: "1" is PostgreSQL. */
    public String getDbtype() {
        return dbtype;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public String getDbuser() {
        return dbuser;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }
}
