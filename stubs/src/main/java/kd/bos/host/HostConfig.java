// Stand-in host: settings of the stand-in, read from system properties, then the environment, then defaults.
package kd.bos.host;

public final class HostConfig {

    private HostConfig() {
    }

    /** The system property, else the environment variable of the same name in upper case with '_' for '.', else the default. */
    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }

    public static String dbUrl() {
        return get("db.url", "jdbc:postgresql://127.0.0.1:5432/kdbase");
    }

    /** The database's name, from db.url. */
    public static String dbName() {
        String url = dbUrl();
        return url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
    }

    public static String dbUser() {
        return get("db.user", "postgres");
    }

    public static String dbPassword() {
        return get("db.password", "postgres");
    }
}
