/*
 * Base for discovery jobs submitted to an executor: each keeps a Context and treats interruption
 * of its running thread as cancellation.
 */
package com.seltatro.ruulaisj.discover;

import android.content.Context;

import java.util.concurrent.Callable;

public abstract class DiscoverTask implements Callable {
	protected final Context context;
	public DiscoverTask(Context context){
		this.context = context;
	}
	protected boolean isCancelled() {
		return Thread.currentThread().isInterrupted();
	}

}
