// Stand-in for the platform API, written from the project's calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide String cache; an entry is gone once its timeout has passed. */
public class DistributeSessionlessCache {

    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        ENTRIES.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = ENTRIES.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            ENTRIES.remove(key);
            return null;
        }
        return entry[0];
    }

    public void remove(String key) {
        ENTRIES.remove(key);
    }

    void clear() {
        ENTRIES.clear();
    }
}
