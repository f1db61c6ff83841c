// Stand-in for the platform API, written from the project's calls.
package kd.bos.context;

import java.util.UUID;

import kd.bos.cache.ThreadCache;

/** The current request: user and trace id. Thread pools set it for the tasks they run. */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext main = new RequestContext(0L);

    private final long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? main : context;
    }

    /** Makes the context current for this thread (null: back to the run's context). */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Stand-in only: a new request for the user, with a new trace id and an empty thread cache. */
    public static RequestContext reset(long userId) {
        main = new RequestContext(userId);
        CURRENT.remove();
        ThreadCache.clear();
        return main;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
