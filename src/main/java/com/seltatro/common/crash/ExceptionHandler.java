/*
 * Abstract uncaught-exception handler that writes a crash's stack trace as one message to Logger's
 * listener and then passes the crash on to the earlier default handler. Subclasses learn through
 * onReportSuccess when a listener received the report.
 */
package com.seltatro.common.crash;

import com.seltatro.common.log.LogListener;
import com.seltatro.common.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: reports the crash to the log listener, then hands the
 * exception to the handler that was installed before it.
 */
public abstract class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Null when no default handler existed, in which case the crash stops here after the report.
     */
    private final Thread.UncaughtExceptionHandler previous;

    protected ExceptionHandler() {
        // A handler installed again takes over the one before it, so a crash is reported once.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current instanceof ExceptionHandler ? ((ExceptionHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        // The whole stack trace is captured as text so the listener gets it in a single message.
        error.printStackTrace(new PrintWriter(trace));
        LogListener listener = Logger.getListener();
        if (listener != null) {
            listener.onMessage("thread " + thread.getName() + ": " + trace);
            // Runs only when a listener exists; forwarding to previous below happens either way.
            onReportSuccess();
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }

    protected abstract void onReportSuccess();
}
