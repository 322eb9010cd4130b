/*
 * Relays game commands from the script to the registered device and returns null for each. "leave"
 * and "close" carry no data, while the four JSON commands need a "gameId" key.
 */
package com.seltatro.ruulaisj.bridge;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public class GameBridge implements NativeCalls.CallHandler
{
	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("leave"))
		{
			Device device = DeviceManager.getInstance().getRegisteredDevice();
			// With no registered device, leave and close are silently dropped, as are the JSON
			// commands below.
			if (device != null)
				device.sendLeave();
		}
		else if (cmd.equals("close"))
		{
			Device device = DeviceManager.getInstance().getRegisteredDevice();
			if (device != null)
				device.sendClose();
		}
		else if (cmd.equals("install"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				// The whole parsed object, not just gameId, is passed to the device, so extra
				// fields in args reach it unchanged.
				if (data.has("gameId"))
				{
					Device device = DeviceManager.getInstance().getRegisteredDevice();
					if (device != null)
						device.sendInstall(data);
				}
			}
			catch (Exception e)
			{
				// Malformed JSON ends up here and is only logged; no reply goes back to the
				// script.
				Logger.error(e);
			}
		}
		else if (cmd.equals("install.cancel"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("gameId"))
				{
					Device device = DeviceManager.getInstance().getRegisteredDevice();
					if (device != null)
						device.sendInstallCancel(data);
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
			}
		}
		else if (cmd.equals("uninstall"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("gameId"))
				{
					Device device = DeviceManager.getInstance().getRegisteredDevice();
					if (device != null)
						device.sendUninstall(data);
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
			}
		}
		else if (cmd.equals("play"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("gameId"))
				{
					Device device = DeviceManager.getInstance().getRegisteredDevice();
					if (device != null)
						device.sendPlay(data);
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
	public String handleWithArgs(String cmd, String args, String data)
	{
		return null;
	}

	@Override
	public void onResume()
	{

	}
}
