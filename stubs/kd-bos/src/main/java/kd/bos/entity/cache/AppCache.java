// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** App-wide cache of one app; values are kept as JSON text and read back as the asked class. */
public class AppCache {

    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static AppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new AppCache());
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{JSON.toJSONString(value), System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public <T> T get(String key, Class<T> clazz) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return JSON.parseObject((String) entry[0], clazz);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Stand-in only. */
    public static void clearAll() {
        APPS.clear();
    }
}
