/*
 * Static wrapper over android.util.Log under one fixed tag. Most methods are aliases that end
 * either in a plain Log call or in logError, which also passes the message and throwable to a
 * single optional LogListener.
 */
package com.seltatro.common.log;

import android.util.Log;

/**
 * Writes to android.util.Log and hands errors to the listener. Plain messages stay in the log.
 */
public final class Logger {
    private static final String TAG = "ruulaisj";
    /**
     * There is one listener for all callers; setListener replaces it, and null means errors go
     * only to the log.
     */
    private static LogListener listener;

    private Logger() {
    }

    public static void setListener(LogListener listener) {
        Logger.listener = listener;
    }

    public static LogListener getListener() {
        return listener;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(Throwable error) {
        logException(error);
    }

    public static void log(String message, Throwable error) {
        logError(message, error);
    }

    public static void logException(Throwable error) {
        // String.valueOf gives the error's class name and message, or the text "null" for a null
        // error.
        logError(String.valueOf(error), error);
    }

    public static void logError(String message, Throwable error) {
        Log.e(TAG, message, error);
        // Read once into a local so a concurrent setListener cannot clear it between the check and
        // the call.
        LogListener l = listener;
        if (l != null) {
            l.onError(message, error);
        }
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void error(Throwable error) {
        logException(error);
    }

    public static void error(String message, Throwable error) {
        logError(message, error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
