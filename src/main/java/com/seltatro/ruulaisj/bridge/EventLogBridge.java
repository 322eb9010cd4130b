/*
 * Forwards script log commands to RuulaiSjApi, splitting cmd at its first dot into a type and an
 * action.
 */
package com.seltatro.ruulaisj.bridge;

import com.seltatro.ruulaisj.RuulaiSjApi;

import org.cocos2dx.javascript.NativeCalls;

public class EventLogBridge implements NativeCalls.CallHandler
{
	@Override
	public String handle(String cmd, String args)
	{
		int index = cmd.indexOf('.');
		// "event.level.start" logs event "level.start"; a name with no dot or with a leading dot
		// is ignored.
		if (index > 0)
		{
			String type = cmd.substring(0, index);
			String action = cmd.substring(index + 1);

			if ("event".equals(type))
			{
				RuulaiSjApi.logEvent(action, args);
			}
			else if ("error".equals(type))
			{
				RuulaiSjApi.logErrorMessage(action, args);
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
