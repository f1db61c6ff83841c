// Stand-in for the platform API, written from the project's calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** Per-thread map; values are kept as given (identity preserved). */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Stand-in only: a new request starts with an empty cache. */
    public static void clear() {
        VALUES.get().clear();
    }
}
