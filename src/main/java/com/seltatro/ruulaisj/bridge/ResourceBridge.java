package com.seltatro.ruulaisj.bridge;

import org.cocos2dx.javascript.NativeCalls;

public class ResourceBridge implements NativeCalls.CallHandler
{
	@Override
	public String handle(String cmd, String args)
	{
		// Load requests are forwarded to native with a "seltatro." prefix and args unchanged.
		if (cmd.equals("load.img"))
		{
			NativeCalls.jniCall("seltatro.load.img", args);
		}
		else if (cmd.equals("load.json"))
		{
			NativeCalls.jniCall("seltatro.load.json", args);
		}
		else if (cmd.equals("maxLoading"))
		{
			// The loading limit of 2 is returned as text, because handle returns only strings.
			return "2";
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
