// Stand-in for the platform API, written from the project's calls.
package kd.bos.threads;

import java.util.concurrent.RejectedExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs each task at once on the calling thread, under the given context. */
public class ThreadPool {

    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private boolean closed;

    ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task, RequestContext context) {
        if (closed) {
            throw new RejectedExecutionException("pool " + name + " is closed");
        }
        RequestContext before = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } catch (RuntimeException e) {
            log.error("task of pool " + name + " failed", e);
        } finally {
            RequestContext.set(before);
        }
    }

    public void close() {
        closed = true;
    }
}
