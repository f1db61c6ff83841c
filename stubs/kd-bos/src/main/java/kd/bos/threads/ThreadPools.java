// Stand-in for the platform API, written from the project's calls.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }

    public static void executeOnce(String name, Runnable task) {
        new ThreadPool(name).execute(task, RequestContext.get());
    }
}
