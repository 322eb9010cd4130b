/*
 * Fetches a JSON list of endpoints over HTTP and queues a connection attempt for each one. The URL
 * comes from a system property that has a built-in default. The body is read line by line and
 * parsed as an object whose "ips" array holds "host:port" strings. Each host is resolved to an
 * InetAddress, and a ConnectTask is then handed to the shared TaskExecutor.
 */
package com.seltatro.ruulaisj.discover;

import android.content.Context;
import android.util.Log;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpCacheFetcher extends DiscoverTask{
	private static final String TAG = IpCacheFetcher.class.getSimpleName();
	private static final String url = System.getProperty("ruulaisj.ipcache.url", "http://discovery.example/api/ipcache");

	@Override
	public Object call() throws Exception {
		return fetch();
	}

	public IpCacheFetcher(Context context) {
		super(context);
	}
	public Boolean fetch() throws Exception {
		return fetchAndConnect();
	}
	
	private boolean fetchAndConnect() throws IOException, JSONException {
		URL mUrl = new URL(url);
		HttpURLConnection httpConn = (HttpURLConnection) mUrl.openConnection();
		InputStream is = null;

		try {

			httpConn.setReadTimeout(10000);
			httpConn.setConnectTimeout(15000);
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);

			httpConn.connect();
			int response = httpConn.getResponseCode();
			// A status other than 200, or an interrupt before the body is read, returns false. The
			// log line reports the status even when cancellation was the reason.
			if (response != HttpURLConnection.HTTP_OK || isCancelled()) {
				Log.e(TAG, "rlink discover http error: " + response);
				return false;
			}

			is = httpConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String data = "";
			String str = reader.readLine();
			while (str != null) {
				// Lines are trimmed and joined with no separator, so a line break inside a JSON
				// string value is lost.
				data += str.trim();
				str = reader.readLine();
			}

			Logger.info("device info " + data);
			JSONObject json = new JSONObject(data);
			JSONArray arr = json.optJSONArray("ips");
			// A missing "ips" array queues no attempts, and fetchAndConnect still returns true.
			for (int i = 0; arr != null && i < arr.length(); i++) {
				// A failure in one entry, such as a bad port or a host that cannot be resolved, is
				// logged and skipped, so the remaining entries are still tried.
				try {
					String opt = arr.optString(i);
					if (opt != null && !isCancelled()) {
						int point = opt.indexOf(':');
						if (point > 0) {
							String host = opt.substring(0, point);
							int port = Integer.parseInt(opt.substring(point + 1));
							List<InetAddress> list = new ArrayList<InetAddress>();
							InetAddress remote = InetAddress.getByName(host);
							list.add(remote);
							Logger.info("opt" + i + " " + opt);
							TaskExecutor.getInstance().execute(new ConnectTask(context, list, port));
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "parse data error " + e);
				}
			}
			return true;

		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

}
