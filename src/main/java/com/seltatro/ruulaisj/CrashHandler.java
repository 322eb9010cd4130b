/*
 * Registers a CrashHandler as the default uncaught-exception handler for every thread, and logs a
 * debug line from the onReportSuccess hook.
 */
package com.seltatro.ruulaisj;

import android.util.Log;

import com.seltatro.common.crash.ExceptionHandler;

public class CrashHandler extends ExceptionHandler
{
	private static final String TAG = CrashHandler.class.getSimpleName();
	private static ExceptionHandler handler;
	
	public static void install()
	{
		handler = new CrashHandler();
		// This replaces any default handler set earlier, so a second install call swaps in a fresh
		// instance.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
	@Override
	protected void onReportSuccess()
	{
		Log.d(TAG, "success report crash");
	}
}
