package com.seltatro.ruulaisj.bridge;

import com.seltatro.ruulaisj.gyro.GyroManager;
import com.seltatro.ruulaisj.gyro.Orientation;

import java.util.Locale;

import org.cocos2dx.javascript.NativeCalls;

public class GyroBridge implements NativeCalls.CallHandler
{
	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("enable"))
		{
			// "enable" reads a static flag, not the singleton instance.
			return String.valueOf(GyroManager.isEnabled());
		}
		else if (cmd.equals("reset"))
		{
			GyroManager.getInstance().reset();
		}
		else if (cmd.equals("update"))
		{
			Orientation orientation = GyroManager.getInstance().getOrientation();
			// Values are formatted with two decimals and a decimal point whatever the locale, and
			// roll is negated. For example, roll 1.234 is sent as -1.23.
			return String.format(Locale.US, "{\"yaw\":%.2f, \"pitch\":%.2f, \"roll\":%.2f}", orientation.getYaw(), orientation.getPitch(), -orientation.getRoll());
		}
		else if (cmd.equals("stop"))
		{
			GyroManager.getInstance().stop();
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
