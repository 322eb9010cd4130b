package com.seltatro.ruulaisj.discover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.seltatro.common.NetworkUtil;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

public class MdnsDiscover extends DiscoverTask implements a.a.e {

	@Override
	public Object call() throws Exception {
		return discover();
	}

	public MdnsDiscover(Context context) {
		super(context);
	}
	private static final String TAG = MdnsDiscover.class.getSimpleName();
	private static final List<String> SERVICE_TYPES = new ArrayList<String>();
	static {
		SERVICE_TYPES.add("_syntrol._tcp.local.");
	}
	private WifiManager.MulticastLock multicastLock;
	private a.a.a_2 jmdns = null;
	public Boolean discover() throws Exception {
		boolean restart = startDiscovery();
		if (restart) {
			waitUntilCancelled();
			stopDiscovery();
		}
		return restart;
	}

	private boolean startDiscovery() throws IOException {
		if (jmdns == null) {
			Log.d(TAG, "start discover");
			WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock("jmdnslock");
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
			jmdns = a.a.a_2.a(NetworkUtil.getLocalAddress(AppActivity.getContext()), MdnsDiscover.class.getSimpleName());
			for (String type : SERVICE_TYPES) {
				jmdns.a(type, this);
			}
			return true;
		} else
			return false;
	}

	// Keeps the listeners registered until the task is interrupted.
	private void waitUntilCancelled() {
		while (!isCancelled()) {
			continue;
		}

	}
	private void stopDiscovery() {
		if (jmdns != null) {
			for (String type : SERVICE_TYPES) {
				jmdns.b(type, this);
			}
			try {
				jmdns.close();
			} catch (IOException ex) {
				Log.e(TAG, "stop discover", ex);
			}
			jmdns = null;
		}
		if (multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	@Override
	public void a(a.a.c event) {
		jmdns.a(event.b(), event.c(), true);
		Log.d(TAG, "service added " + event.b() + event.d());
	}

	@Override
	public void b(a.a.c event) {
		Log.d(TAG, "service removed " + event.b());
	}

	@Override
	public void c(a.a.c event) {

		if (event.b().equals("_syntrol._tcp.local.")) {
			List<InetAddress> list = toAddressList(event);
			int rport = Integer.parseInt(event.d().a("cport"));
			TaskExecutor.getInstance().execute(new ConnectTask(context, list, rport,event.c()));
		}

		String ip = "";
		if (event.d().f() != null && event.d().f().length > 0) {
			ip = event.d().f()[0].getHostAddress();
		}
		Log.d(TAG, "Service resolved: " + event.d().d() + "ip: " + ip + " port:" + event.d().i());
	}


	private List<InetAddress> toAddressList(a.a.c event) {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (InetAddress addr : event.d().f()) {
			addresses.add(addr);
		}
		return addresses;
	}
}
