/*
 * Browses the local network with JmDNS for one service type and connects to each instance it
 * resolves. discover takes a Wi-Fi multicast lock, creates a JmDNS instance bound to the local
 * address and registers this object as listener. It then keeps its thread busy until interrupted,
 * and after that unregisters the listener and releases everything. JmDNS calls serviceAdded, which
 * requests resolution, and then serviceResolved, which queues a ConnectTask with the announced
 * addresses and the port taken from the "cport" TXT property.
 */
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

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.cocos2dx.javascript.AppActivity;

public class MdnsDiscover extends DiscoverTask implements ServiceListener {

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
	private JmDNS jmdns = null;
	public Boolean discover() throws Exception {
		// startDiscovery returns false when a JmDNS instance already exists; in that case this
		// call neither waits nor tears anything down.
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
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock("jmdnslock");
			// The multicast lock is held for the whole browse so that Android delivers the
			// multicast packets that mDNS replies use.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();
			jmdns = JmDNS.create(NetworkUtil.getLocalAddress(AppActivity.getContext()), MdnsDiscover.class.getSimpleName());
			for (String type : SERVICE_TYPES) {
				jmdns.addServiceListener(type, this);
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
				jmdns.removeServiceListener(type, this);
			}
			try {
				jmdns.close();
			} catch (IOException ex) {
				Log.e(TAG, "stop discover", ex);
			}
			jmdns = null;
		}
		// The lock is released only if it is still held. With reference counting on, one release
		// balances the single acquire made in startDiscovery.
		if (multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		// The third argument asks for a persistent query; the resolved details arrive later
		// through serviceResolved.
		jmdns.requestServiceInfo(event.getType(), event.getName(), true);
		Log.d(TAG, "service added " + event.getType() + event.getInfo());
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		Log.d(TAG, "service removed " + event.getType());
	}

	@Override
	public void serviceResolved(ServiceEvent event) {

		if (event.getType().equals("_syntrol._tcp.local.")) {
			List<InetAddress> list = toAddressList(event);
			// The connection port comes from the "cport" TXT property, not from the SRV port
			// logged below. A missing or non-numeric value throws before any ConnectTask is
			// queued.
			int rport = Integer.parseInt(event.getInfo().getPropertyString("cport"));
			TaskExecutor.getInstance().execute(new ConnectTask(context, list, rport,event.getName()));
		}

		String ip = "";
		if (event.getInfo().getInetAddresses() != null && event.getInfo().getInetAddresses().length > 0) {
			ip = event.getInfo().getInetAddresses()[0].getHostAddress();
		}
		Log.d(TAG, "Service resolved: " + event.getInfo().getName() + "ip: " + ip + " port:" + event.getInfo().getPort());
	}


	private List<InetAddress> toAddressList(ServiceEvent event) {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (InetAddress addr : event.getInfo().getInetAddresses()) {
			addresses.add(addr);
		}
		return addresses;
	}
}
