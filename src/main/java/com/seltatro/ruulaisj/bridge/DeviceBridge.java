/*
 * Connects the script layer to device discovery and to the DeviceManager in both directions.
 * Commands in handle and handleWithArgs start or stop discovery, register devices, connect to them
 * or message them. The DeviceManager calls back through the listener methods, which push device
 * lists, action replies and device events into the script as ruulaisj.device.notify,
 * runtime.async.callback and ruulaisj.device.receive calls. onListChanged also drives discovery:
 * it stops discovery once a device is registered and restarts it when none is.
 */
package com.seltatro.ruulaisj.bridge;

import java.net.UnknownHostException;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;
import com.seltatro.ruulaisj.discover.DiscoveryManager;
import com.seltatro.ruulaisj.discover.HistoryDiscover;
import com.seltatro.ruulaisj.discover.ResumeTask;
import com.seltatro.ruulaisj.scan.ScanDialog;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public class DeviceBridge implements DeviceManager.ManagerListener, NativeCalls.CallHandler
{
	/**
	 * Last device list JSON pushed to the script. It is null until the first push, so the first
	 * change always notifies.
	 */
	private String lastDeviceState = null;

	public DeviceBridge()
	{
		// Registering here routes list changes, replies and events from the manager into this
		// object.
		DeviceManager.getInstance().setListener(this);
	}

	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("search.start"))
		{
			DiscoveryManager.getInstance().setEnabled(false);
			DiscoveryManager.getInstance().start(AppActivity.getContext());
		}
		else if (cmd.equals("search.stop"))
		{
			DiscoveryManager.getInstance().setEnabled(true);
			DiscoveryManager.getInstance().stop();
		}
		else if (cmd.equals("register"))
		{
			DeviceManager.getInstance().registerDevice(args);
		}
		else if (cmd.equals("register.timeout"))
		{
			DeviceManager.getInstance().cancelRegistration(args);
		}
		else if (cmd.equals("unregister"))
		{
			DeviceManager.getInstance().unregisterDevice();
		}
		else if (cmd.equals("push"))
		{
			DeviceManager.getInstance().connectDevice(args);
		}
		else if (cmd.equals("ignore"))
		{
			DeviceManager.getInstance().ignoreDevice(args);
		}
		else if (cmd.equals("connect"))
		{
			try
			{
				// args is "host:port"; for example "box:5000" gives host "box" and port 5000.
				String[] parts = args.split(":");
				TaskExecutor.getInstance().execute(new ConnectTask(AppActivity.getContext(), parts[0], Integer.parseInt(parts[1]), true));
			}
			catch (UnknownHostException e)
			{
				Logger.error(e);
			}
		}
		else if (cmd.equals("send"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("cmd"))
				{
					// Only the "info" object is forwarded, and unlike handleWithArgs no token is
					// attached here.
					JSONObject params = new JSONObject();
					params.put("info", data.optJSONObject("info"));
					DeviceManager.getInstance().getRegisteredDevice().sendAction(data.optString("cmd"), params);
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
			}
		}
		return null;
	}

	@Override
	public String handleWithArgs(String cmd, String id, String args)
	{
		if (cmd.equals("send"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("cmd"))
				{
					JSONObject params = new JSONObject();
					// id travels as the token, so a reply carrying it can come back through
					// onAction to the script's async callback.
					params.put("token", id);
					params.put("info", data.optJSONObject("info"));
					DeviceManager.getInstance().getRegisteredDevice().sendAction(data.optString("cmd"), params);
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
				// No registered device, or bad JSON: the script's request is answered with the error.
				NativeCalls.acallback(id, null, e.toString());
			}
		}
		return null;
	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onListChanged()
	{
		// Sync Devices
		String data = DeviceManager.getInstance().toJson().toString();
		// The string compare avoids re-sending an unchanged list; two changes that yield identical
		// JSON notify the script once.
		if (lastDeviceState == null || !lastDeviceState.equals(data))
		{
			NativeCalls.jniRunJsScript(String.format("ruulaisj.device.notify(%s)", data));
			lastDeviceState = data;
		}

		// Check Discover Status
		Device registeredDevice = DeviceManager.getInstance().getRegisteredDevice();
		// With a registered device, its endpoint is recorded and discovery stops. Without one,
		// discovery restarts so a device can be found again.
		if (registeredDevice != null)
		{
			String endpoint = registeredDevice.getEndpoint();
			if (endpoint != null)
			{
				HistoryDiscover.appendHistory(endpoint);
				ResumeTask.setLastEndpoint(endpoint);
			}
			DiscoveryManager.getInstance().stop();

			if (ScanDialog.getInstance().isAdded())
			{
				ScanDialog.getInstance().dismiss();
				// JSONObject.quote makes a JS string literal; a device with id "tv1" runs
				// ruulaisj.run("devices.connected.tv1", true).
				NativeCalls.jniRunJsScript(String.format("ruulaisj.run(%s, true)", JSONObject.quote("devices.connected." + registeredDevice.getId())));
			}
		}
		else
		{
			DiscoveryManager.getInstance().start(AppActivity.getContext());
		}

	}

	@Override
	public void onAction(String token, JSONObject data)
	{
		// String.valueOf turns a null data into the literal null, so the script still gets a
		// well-formed call.
		NativeCalls.jniRunJsScript(String.format("runtime.async.callback(%s, %s)", JSONObject.quote(token), String.valueOf(data)));
	}

	@Override
	public void onEvent(String cmd, JSONObject data)
	{
		NativeCalls.jniRunJsScript(String.format("ruulaisj.device.receive(%s, %s)", JSONObject.quote(cmd), String.valueOf(data)));
	}
}
