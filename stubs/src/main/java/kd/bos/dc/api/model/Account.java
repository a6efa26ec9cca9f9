// Stand-in for the host platform: an account (data centre) with its databases and login source types.
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.HostConfig;

public class Account {

    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The login source types of the account, from the setting dc.sourcetypes (comma separated). */
    public String[] getAllSourceTypes() {
        String types = HostConfig.get("dc.sourcetypes", "");
        return types.isEmpty() ? new String[0] : types.split(",");
    }

    /** One PostgreSQL database (type 1) per route of the setting dc.routes, all the stand-in's one database. */
    public List<DBInstance> getDBInstanceList() {
        List<DBInstance> list = new ArrayList<>();
        for (String route : HostConfig.get("dc.routes", "sys,meta").split(",")) {
            list.add(new DBInstance(route.trim(), "1", "0", HostConfig.dbUser(), HostConfig.dbName()));
        }
        return list;
    }
}
