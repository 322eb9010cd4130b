/*
 * Passes recording commands (start, end, play, upload) with their args straight to the AppActivity
 * behind the shared context. Nothing is returned to the script, and an unknown command does
 * nothing.
 */
package com.seltatro.ruulaisj.bridge;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;

public class RecordingBridge implements NativeCalls.CallHandler
{

	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("start"))
		{
			((AppActivity)AppActivity.getContext()).startRecording(args);
		}
		else if (cmd.equals("end"))
		{
			((AppActivity)AppActivity.getContext()).endRecording(args);
		}
		else if (cmd.equals("play"))
		{
			((AppActivity)AppActivity.getContext()).playRecording(args);
		}
		else if (cmd.equals("upload"))
		{
			((AppActivity)AppActivity.getContext()).uploadRecording(args);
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
