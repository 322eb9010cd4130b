/*
 * Abstract sink that Logger forwards errors to; crash reports arrive through onMessage.
 */
package com.seltatro.common.log;

/**
 * Receives what Logger reports: errors, and crash reports as messages.
 */
public abstract class LogListener {
    public abstract void onError(String message, Throwable error);

    public abstract void onMessage(String message);
}
