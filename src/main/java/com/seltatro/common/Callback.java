/*
 * Single-method interface through which asynchronous work hands back its outcome.
 */
package com.seltatro.common;

/**
 * Answer of an asynchronous call: a result, or the error that stopped it.
 */
public interface Callback<T> {
    void onResult(T result, Exception error);
}
