/*
 * Process-wide singleton that runs CancelableTasks on a cached thread pool, creating the pool on
 * first use. After shutdown the next execute builds a new pool.
 */
package com.seltatro.ruulaisj.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();

    private ExecutorService executor;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(CancelableTask task) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        // The Future returned by submit is discarded, so neither the result nor any exception from
        // call() reaches the caller.
        executor.submit(task);
    }

    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running tasks, which makes their isStopped checks return
            // true.
            executor.shutdownNow();
        }
        executor = null;
    }
}
