/*
 * Reconnects to the most recently recorded endpoint when no device is registered. setLastEndpoint
 * stores a "host:port" string that all instances share. resume splits that string at the first
 * colon and queues a ConnectTask with the extra true flag.
 */
package com.seltatro.ruulaisj.discover;

import android.content.Context;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.DeviceManager;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

public class ResumeTask extends DiscoverTask {

	@Override
	public Object call() throws Exception {
		return resume();
	}

	private static String lastEndpoint = null;
	public ResumeTask(Context context) {
		super(context);
	}

	public Boolean resume() throws Exception {
		Logger.info("call resume "+lastEndpoint);
		// Does nothing when a device is already registered or when no endpoint has been recorded.
		if (DeviceManager.getInstance().getRegisteredDevice() == null && lastEndpoint != null) {
			int point = lastEndpoint.indexOf(':');
			String host = lastEndpoint.substring(0, point);
			int port = Integer.parseInt(lastEndpoint.substring(point+1));
			TaskExecutor.getInstance().execute(new ConnectTask(context, host, port,true));
			return true;
		}
		return false;
	}

	public static void setLastEndpoint(String endpoint) {
		lastEndpoint = endpoint;
	}
}
