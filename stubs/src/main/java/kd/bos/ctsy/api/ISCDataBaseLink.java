// Stand-in for the host platform: an integration link of a tenant, with its secrets.
package kd.bos.ctsy.api;

public class ISCDataBaseLink {

    private Long id;
    private String account;
    private String appId;
    private String number;
    private String name;
    private String databaseType;
    private String appSecretNew;
    private String currentAccount;
    private String ierpProxyUser;
    private String newPwd;
    private String serverIp;
    private String serverPort;
    private String webApp;
    private String tenant;
    private String user;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getAppSecretNew() {
        return appSecretNew;
    }

    public void setAppSecretNew(String appSecretNew) {
        this.appSecretNew = appSecretNew;
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(String currentAccount) {
        this.currentAccount = currentAccount;
    }

    public String getIerpProxyUser() {
        return ierpProxyUser;
    }

    public void setIerpProxyUser(String ierpProxyUser) {
        this.ierpProxyUser = ierpProxyUser;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getWebApp() {
        return webApp;
    }

    public void setWebApp(String webApp) {
        this.webApp = webApp;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
