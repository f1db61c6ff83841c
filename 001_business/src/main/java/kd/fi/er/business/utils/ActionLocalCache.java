/*
 * Holds one shared cache, replaced by an empty one whenever get() sees a request trace id
 * different from the one it was built for. Values are keyed by region and key, and the loader runs
 * only on a miss. Both methods are synchronized on their own monitor, class or instance.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * Values cached for one action (the current request trace): a new trace starts with an empty cache.
 */
public class ActionLocalCache {

    private static ActionLocalCache current;

    private final String traceId;

    private final Map<String, Object> values = new HashMap<>();

    private ActionLocalCache(String traceId) {
        this.traceId = traceId;
    }

    public static synchronized ActionLocalCache get() {
        String traceId = RequestContext.get().getTraceId();
        // Objects.equals also matches two null trace ids. A different trace discards every value
        // cached for the previous one.
        if (null == current || !Objects.equals(current.traceId, traceId)) {
            current = new ActionLocalCache(traceId);
        }
        return current;
    }

    public synchronized Object get(String region, Object key, Supplier<?> loader) {
        // For example, region "org" and key 100 give "org::100". containsKey means a null returned
        // by the loader is cached too, so that loader is not run again in the same trace.
        String cacheKey = region + "::" + key;
        if (values.containsKey(cacheKey)) {
            return values.get(cacheKey);
        }
        Object value = loader.get();
        values.put(cacheKey, value);
        return value;
    }
}
