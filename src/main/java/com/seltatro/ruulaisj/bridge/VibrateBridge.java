/*
 * Vibrates the device for 200 milliseconds on the "vibrate" command, using a Vibrator service
 * looked up once when the bridge is built.
 */
package com.seltatro.ruulaisj.bridge;

import android.content.Context;
import android.os.Vibrator;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;

public class VibrateBridge implements NativeCalls.CallHandler
{
	Vibrator vibrator = null;

	public VibrateBridge()
	{
		vibrator = (Vibrator) AppActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public String handle(String cmd, String args)
	{
		// On hardware with no vibrator, the command is ignored.
		if (cmd.equals("vibrate") && vibrator.hasVibrator())
		{
			vibrator.vibrate(200);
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
