/*
 * Static client for the app's HTTP backend. login sends build and package details with the stored
 * per-install UUID and keeps the session from the reply; postRequest and postImage then add
 * session and user id. All requests run one at a time on one background thread, and callbacks fire
 * on that thread. login also makes ApiLogger Logger's listener, so errors and crashes queue here
 * as log entries that are sent in batches.
 */
package com.seltatro.ruulaisj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.seltatro.common.Callback;
import com.seltatro.common.log.LogListener;
import com.seltatro.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuulaiSjApi
{
	/**
	 * Can be overridden with the ruulaisj.api.url system property; api names are appended
	 * directly, so the value must end with a slash.
	 */
	private static final String baseUrl = System.getProperty("ruulaisj.api.url", "http://nimbusapp.nimbus.example/api/");
	
	/**
	 * A single worker thread, so requests and uploads run in submission order and never overlap.
	 */
	private final static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Filled by the log methods and emptied completely by each flush on the calling thread.
	 */
	private static Queue<LogEntry> pendingLogs = new LinkedList<LogEntry>();
	
	/**
	 * Set by login; loginWithUuid needs it, and every request needs it once a session exists, to
	 * read the UUID.
	 */
	private static Context context = null;
	
	/**
	 * The first call stores a random UUID; later calls return the stored one, so the id survives
	 * restarts until loginWithUuid replaces it.
	 */
	public static String getOrCreateUuid(Context context) {
		SharedPreferences pref = ConfigStore.getInstance(context).getPreferences();
		String uuid;
		if (!pref.contains("ruulaisj_uuid"))
		{
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ruulaisj_uuid", uuid);
			// commit makes the id durable before it is returned and sent.
			editor.commit();
		}
		else
		{
			uuid = pref.getString("ruulaisj_uuid", "error");
		}
		return uuid;
	}
	
	public static String getBaseUrl()
	{
		return baseUrl;
	}
	
	/**
	 * Null until a login reply carries one; while null, requests carry no session or user field.
	 */
	private static String session;
	public static String getSession(){
		return session;
	}
	
	/**
	 * Must run before the other calls, because it sets context and Logger's listener. The callback
	 * gets the reply's optional update object, or an error when no session came back; an exception
	 * while building the request is only logged, and then the callback never fires.
	 */
	public static void login(Context context, final Callback<JSONObject> callback)
	{
		Logger.setListener(new ApiLogger());
		RuulaiSjApi.context = context;
		try
		{
			JSONObject vJson = new JSONObject();
			vJson.put("release", Build.VERSION.RELEASE);
			vJson.put("codename", Build.VERSION.CODENAME);
			vJson.put("sdk", Build.VERSION.SDK_INT);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			
			SharedPreferences pref = ConfigStore.getInstance(context).getPreferences();
			JSONObject appm = new JSONObject();
			appm.put("version", pInfo.versionName);
			appm.put("versioncode", pInfo.versionCode);
			appm.put("package", pInfo.packageName);
			appm.put("firstinstall", formatDate(pInfo.firstInstallTime));
			appm.put("lastupdate", formatDate(pInfo.lastUpdateTime));
			appm.put("installlocation", pInfo.installLocation);
			appm.put("iversion", pref.getString("ruulaisj_current_iversion", ""));
			
			JSONObject buildm = new JSONObject();
			buildm.put("device", Build.DEVICE);
			buildm.put("brand", Build.BRAND);
			buildm.put("host", Build.HOST);
			buildm.put("manufacturer", Build.MANUFACTURER);
			buildm.put("model", Build.MODEL);
			buildm.put("product", Build.PRODUCT);
			buildm.put("user", Build.USER);
			buildm.put("fingerprint", Build.FINGERPRINT);
			buildm.put("serial", Build.SERIAL);
			buildm.put("version", vJson);
			
			// The server gets detail as a single JSON text with build, including its version
			// object, and ruulaisj.
			JSONObject details = new JSONObject();
			details.put("build", buildm);
			details.put("ruulaisj", appm);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("local_uuid", getOrCreateUuid(context));
			params.put("detail", details.toString());
			params.put("platform", "android");
			params.put("version", String.valueOf(pInfo.versionCode));
			params.put("channel", "Tencent");
			
			postRequest("login", params, new Callback<JSONObject>() {

				@Override
				public void onResult(JSONObject result, Exception e) {
					// A missing session key is a failure, and so is a server or transport error,
					// which arrives as a null result.
					if (result != null && result.has("session"))
					{
						// Kept globally, so every later request carries it until another login
						// replaces it.
						session = result.optString("session");
						JSONObject update = null;
						if (result.has("update"))
						{
							update = result.optJSONObject("update");
						}
						callback.onResult(update, null);
					}
					else
					{
						callback.onResult(null, new RuntimeException(
								"call nimbusapp api login failed"));
					}
				}
			});
		}
		  catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	/**
	 * Does nothing and never calls back until login has stored a context. A non-null uuid
	 * overwrites the stored install id before login runs again; null keeps the current id.
	 */
	public static void loginWithUuid(String uuid, final Callback<JSONObject> callback) {
		if (context == null){
			return;
		}
		
		SharedPreferences pref = ConfigStore.getInstance(context).getPreferences();
		if (uuid != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ruulaisj_uuid", uuid);
			editor.commit();
		}
		login(context, callback);
	}
	
	/**
	 * One queued log record; the log methods set category to "error", "crash" or "event".
	 */
	public static class LogEntry
	{
		String category;
		String event;
		String info;
		
		LogEntry(String category, String event, String info)
		{
			this.category = category;
			this.event = event;
			this.info = info;
		}
	}
	
	/**
	 * Installed by login: Logger errors become queued error entries, and crash reports from
	 * ExceptionHandler become crash entries that are sent at once.
	 */
	static class ApiLogger extends LogListener
	{
		@Override
		public void onError(String message, Throwable error)
		{
			logError(message, error);
		}

		@Override
		public void onMessage(String message)
		{
			RuulaiSjApi.logCrash(message);
		}		
	}
	
	/**
	 * info holds only the throwable's localized message; a null message leaves the info key out of
	 * the sent JSON.
	 */
	public static void logError(String tag, Throwable error)
	{
		LogEntry entry = new LogEntry("error", tag, error.getLocalizedMessage());
		pendingLogs.offer(entry);
		flushLogs(false);
	}
	
	public static void logErrorMessage(String tag, String message)
	{
		LogEntry entry = new LogEntry("error", tag, message);
		pendingLogs.offer(entry);
		flushLogs(false);
	}
	
	/**
	 * Forces a flush now instead of waiting for ten entries; the post itself still runs on the
	 * executor.
	 */
	public static void logCrash(String message)
	{
		LogEntry entry = new LogEntry("crash", "uncaught", message);
		pendingLogs.offer(entry);
		flushLogs(true);
	}
	
	public static void logEvent(String tag, String details)
	{
		LogEntry entry = new LogEntry("event", tag, details);
		pendingLogs.offer(entry);
		flushLogs(false);
	}
	
	// Sends the queued entries when forced or once at least 10 are pending.
	public static void flushLogs(boolean immediately)
	{
		if (!immediately)
		{
			if (pendingLogs.size() >= 10)
				immediately = true;
		}
		
		if (immediately)
		{
			try
			{
				JSONArray logs = new JSONArray();
				// Drains every entry into one batch, so ten pending entries become one JSON array
				// of ten objects and the queue ends empty.
				while (!pendingLogs.isEmpty())
				{
					LogEntry entry = pendingLogs.poll();
					JSONObject json = new JSONObject();
					json.put("category", entry.category);
					json.put("event", entry.event);
					json.put("info", entry.info);
					logs.put(json);
				}
				
				// Base64.DEFAULT breaks lines every 76 characters; postRequest then URI-encodes
				// the whole value, newlines included.
				byte[] encoded = Base64.encode(logs.toString().getBytes("UTF-8"), Base64.DEFAULT);
				String details = new String(encoded);
				Map<String, String> params = new HashMap<String, String>();
				params.put("details", details);
				
				postRequest("log", params, new Callback<JSONObject>()
				{
					@Override
					public void onResult(JSONObject result, Exception error) 
					{
						// The outcome only goes to the log; the entries were already removed from
						// the queue.
						if (error != null)
							Logger.logError("flush logs", error);
						else
							Logger.logMessage("flush done");
					}
				});
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * Builds a form body on the caller's thread and posts it on the executor. Example: a value "x
	 * y" becomes a=x%20y&, then session and user follow when logged in, with a trailing &. The
	 * callback runs on the executor with the parsed JSON, or null and an error.
	 */
	public static void postRequest(final String api,final Map<String, String> params, final Callback<JSONObject> callback)
	{
		StringBuffer buffer = new StringBuffer();
		if (params != null)
		{
			for (Map.Entry<String, String> entry: params.entrySet())
			{
				// Only values are encoded; keys go out as given.
				buffer.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
			}
		}
		
		// Needs context to be set, since the user id is the stored UUID.
		if (session != null){
			buffer.append("session=").append(session).append('&');
			buffer.append("user=").append(getOrCreateUuid(context)).append('&');
		}
		
		final String body = buffer.toString();
		
		executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					URL url = new URL(baseUrl + api);
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					
					urlConnection.setRequestMethod("POST");
					// Connecting may take up to 5 s and each read up to 2 s; a timeout lands in
					// the catch and reaches the callback as the error.
					urlConnection.setConnectTimeout(5000);
					urlConnection.setReadTimeout(2000);
					urlConnection.setDoOutput(true);
					urlConnection.getOutputStream().write(body.getBytes());
					
					String result = readStream(urlConnection.getInputStream());
					JSONObject jsonResult = new JSONObject(result);
					// A reply with an error key counts as failure even with HTTP 200; logging it
					// also queues an entry through ApiLogger.
					if (jsonResult.has("error"))
					{
						RuntimeException rt = new RuntimeException(" error: " + jsonResult.get("error"));
						Logger.logError("nimbustv api call " + baseUrl + api, rt);
						if (callback != null)
							callback.onResult(null, rt);
					}
					else
					{
						if (callback != null)
							callback.onResult(jsonResult, null);
					}
				}
				catch (Exception e)
				{
					// getInputStream throws for HTTP 400 and above, so such replies end here, as
					// does a reply that is not JSON.
					Logger.logException(e);
					if (callback != null)
						callback.onResult(null, e);
				}
			}
		});
	}
	
	/**
	 * Sends one multipart/form-data request on the shared executor: session and user as text
	 * parts, then the bitmap as JPEG at quality 100 in the field upload under the given file name.
	 * Answers like postRequest, but does not log the error key.
	 */
	public static void postImage(final String api,final String name, final Bitmap bitmap, final Callback<JSONObject> callback){
		executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// Parts are separated by --BOUNDARY lines and closed by --BOUNDARY--, matching the
				// Content-Type header.
				final String BOUNDARY = "******";
				final String imageSessionPartName = "session";
				final String imagePartName = "upload";
				final String imageUserPartName = "user";
				
				HttpURLConnection urlConnection = null;
				DataOutputStream output = null;
				ByteArrayOutputStream imageBAOS = null;
				
				try
				{
					URL url = new URL(baseUrl + api);
				
					urlConnection = (HttpURLConnection)url.openConnection();
					
					urlConnection.setRequestMethod("POST");
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(5000);
					urlConnection.setDoOutput(true);

					urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);

					StringBuilder sb = new StringBuilder();
					sb.append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"").append(imageSessionPartName).append("\";").append("\r\n");
					sb.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
					sb.append("Content-Transfer-Encoding: 8bit").append("\r\n");
					// A blank line ends the part headers; without a login the session is written
					// as the text "null".
					sb.append("\r\n").append(session).append("\r\n");
					
					sb.append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"").append(imageUserPartName).append("\";").append("\r\n");
					sb.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
					sb.append("Content-Transfer-Encoding: 8bit").append("\r\n");
					sb.append("\r\n").append(RuulaiSjApi.getOrCreateUuid(context)).append("\r\n");
					
					output = new DataOutputStream(urlConnection.getOutputStream());
					
					// writeBytes keeps only the low byte of each char, so these texts and the file
					// name must be ASCII.
					output.writeBytes(sb.toString());
					
					output.writeBytes("--" + BOUNDARY + "\r\n");
					
					output.writeBytes("Content-Disposition: form-data; name=\"" + imagePartName + "\"; filename=\"" + name + "\"\r\n");
					output.writeBytes("Content-Type: application/octet-stream\r\n");
					output.writeBytes("Content-Transfer-Encoding: binary\r\n");
					output.writeBytes("\r\n");
					imageBAOS = new ByteArrayOutputStream();
					// The whole JPEG is built in memory before it is written; the bitmap is left
					// unrecycled.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageBAOS);
					
					output.write(imageBAOS.toByteArray());
					output.writeBytes("\r\n");
		
					output.writeBytes("--" + BOUNDARY + "--\r\n");
					output.flush();
		
					String result = readStream(urlConnection.getInputStream());
					Logger.logMessage(result);
					
					JSONObject jsonResult = new JSONObject(result);
					Log.d("NimbusAppApi", result);
					
					if (jsonResult.has("error"))
					{
						if (callback != null)
							callback.onResult(null, new RuntimeException("nimbustv api call " + baseUrl + api + " error: " + jsonResult.get("error")));
					}
					else
					{
						if (callback != null)
							callback.onResult(jsonResult, null);
					}
				}
				catch (Exception e)
				{
					Logger.logException(e);
					if (callback != null)
						callback.onResult(null, e);
				}
				finally
				{
					// Cleanup runs on success and failure alike, after the callback has run.
					if (output != null){
						try {
							output.close();
						} catch (IOException e) {
							Logger.logException(e);
						}
					}
					
					if (imageBAOS != null)
					{
						try {
							imageBAOS.close();
						} catch (IOException e) {
							Logger.logException(e);
						}
					}
					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}
				}
			}
		});
	}
	
	 
	/**
	 * Formats epoch milliseconds with US day and month names in the device's time zone: day name,
	 * day/month/year, 24-hour time and zone.
	 */
	private static String formatDate(long date)
	{
		Date time = new Date(date);
		String format = "EEE, dd/MMM/yyyy HH:mm:ss z";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		return sdf.format(time);
	}

	/**
	 * Reads to the end in 1 KB chunks, closes the stream and decodes UTF-8; an empty body gives an
	 * empty string, which JSONObject then rejects.
	 */
	private static String readStream(InputStream stream) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int read;
		while ((read = stream.read(bytes)) != -1)
		{
			baos.write(bytes, 0, read);
		}
		
		byte[] raw = baos.toByteArray();
		baos.close();
		stream.close();
		return new String(raw, "UTF-8");
	}
}
