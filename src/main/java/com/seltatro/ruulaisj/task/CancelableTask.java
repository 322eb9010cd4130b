/*
 * Base for background jobs that stop cooperatively. Subclasses check isStopped between steps; it
 * turns true after cancel() or when the worker thread is interrupted, for example by the pool's
 * shutdownNow.
 */
package com.seltatro.ruulaisj.task;

import android.content.Context;

import com.seltatro.common.log.Logger;

import java.util.concurrent.Callable;

public abstract class CancelableTask implements Callable {
    /**
     * Volatile so that a cancel() call from another thread is seen by the thread running the task.
     */
    private volatile boolean cancelled = false;
    protected final Context context;

    public CancelableTask(Context context) {
        this.context = context;
    }

    // True once cancel() was called or the running thread was interrupted.
    protected boolean isStopped() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    public void cancel() {
        cancelled = true;
    }

    public void unsupportedPush() {
        Logger.log("not support push");
    }
}
