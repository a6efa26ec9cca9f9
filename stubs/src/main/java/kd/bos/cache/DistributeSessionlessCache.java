// Stand-in for the host platform: a distributed cache, held in this process: text values by type and key, each with
// its time to live in seconds.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final class Entry {
        final String value;
        final long expires;

        Entry(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static String id(String type, String key) {
        return type + '\u0000' + key;
    }

    /** The value, or null when it is missing or has expired. */
    public Object get(String type, String key) {
        Entry entry = entries.get(id(type, key));
        if (entry == null || entry.expires < System.currentTimeMillis()) {
            entries.remove(id(type, key));
            return null;
        }
        return entry.value;
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        entries.put(id(type, key), new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void remove(String type, String key) {
        entries.remove(id(type, key));
    }
}
