/*
 * Lets the script show, hide, query and set the activity's overlay. Each command casts the shared
 * context to AppActivity, so that context has to be one.
 */
package com.seltatro.ruulaisj.bridge;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;

public class OverlayBridge implements NativeCalls.CallHandler
{

	@Override
	public String handle(String cmd, String args)
	{
		if (cmd.equals("show"))
		{
			((AppActivity)AppActivity.getContext()).setOverlayVisible(true);
		}
		else if (cmd.equals("hide"))
		{
			((AppActivity)AppActivity.getContext()).setOverlayVisible(false);
		}
		else if (cmd.equals("isShow"))
		{
			// Answers "true" or "false" as text; the other commands return null.
			return String.valueOf(((AppActivity)AppActivity.getContext()).isOverlayVisible());
		}
		else if (cmd.equals("set"))
		{
			((AppActivity)AppActivity.getContext()).setOverlay(args);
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
