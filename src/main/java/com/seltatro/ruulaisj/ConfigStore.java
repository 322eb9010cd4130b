/*
 * Process-wide wrapper around the private SharedPreferences file "ruulaisj", created lazily from
 * the application context. It also stores string lists as JSON array text under a single key.
 */
package com.seltatro.ruulaisj;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's preferences. getInstance() gives the store that getInstance(Context) made last, for
 * callers without a context.
 */
public final class ConfigStore
{
	/**
	 * Null until getInstance(Context) first runs, so getInstance() returns null before then.
	 */
	private static ConfigStore instance;

	private final SharedPreferences preferences;

	private ConfigStore(Context context)
	{
		preferences = context.getSharedPreferences("ruulaisj", Context.MODE_PRIVATE);
	}

	public static synchronized ConfigStore getInstance(Context context)
	{
		if (instance == null)
			instance = new ConfigStore(context.getApplicationContext());
		return instance;
	}

	public static ConfigStore getInstance()
	{
		return instance;
	}

	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	// A list of strings kept as JSON text; an absent key gives an empty list.
	public List<String> getStringList(String key) throws JSONException
	{
		// A stored value that is not a JSON array makes this throw JSONException to the caller.
		JSONArray array = new JSONArray(preferences.getString(key, "[]"));
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getString(i));
		return list;
	}

	public void putStringList(String key, List<String> list)
	{
		// commit writes before returning, blocking the calling thread until the list is stored.
		preferences.edit().putString(key, new JSONArray(list).toString()).commit();
	}
}
