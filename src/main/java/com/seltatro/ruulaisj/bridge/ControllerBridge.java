/*
 * Routes controller commands from the script side to native code or to the currently registered
 * device, and returns null for every command. "load" is passed to native as ctrler.loadCtrler and
 * "config" text goes to the device as is. "fire" is parsed as JSON and sent only when it has both
 * "key" and "params". With no registered device, the command is dropped.
 */
package com.seltatro.ruulaisj.bridge;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public class ControllerBridge implements NativeCalls.CallHandler
{
	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("load"))
		{
			NativeCalls.jniCall("ctrler.loadCtrler", args);
		}
		else if (cmd.equals("config"))
		{
			Device device = DeviceManager.getInstance().getRegisteredDevice();
			if (device != null)
				device.sendController(args);
		}
		else if (cmd.equals("ready"))
		{

		}
		else if (cmd.equals("fire"))
		{
			try
			{
				JSONObject data = new JSONObject(args);
				if (data.has("key") && data.has("params"))
				{
					Device device = DeviceManager.getInstance().getRegisteredDevice();
					if (device != null)
						device.sendKey(data);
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
