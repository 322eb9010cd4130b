/*
 * Background task that gets a device for a set of addresses from DeviceManager, connects it if
 * needed and registers it with the manager. Hostname constructors resolve the name right away;
 * call() runs connect(), which checks for a stop between steps.
 */
package com.seltatro.ruulaisj.task;

import android.content.Context;

import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ConnectTask extends CancelableTask {

    private final List<InetAddress> addresses;
    private final int port;
    private final String userAgent;
    private final boolean persistent;

    @Override
    public Object call() throws Exception {
        return connect();
    }

    /**
     * Constructors that take a hostname do a blocking DNS lookup right away and throw
     * UnknownHostException if the name cannot be resolved.
     */
    public ConnectTask(final Context context, final String hostname, final int port) throws UnknownHostException {
        this(context, hostname, port, null, false);
    }

    public ConnectTask(final Context context, final String hostname, final int port, boolean persistent) throws UnknownHostException {
        this(context, hostname, port, null, persistent);
    }

    public ConnectTask(final Context context, final String hostname, final int port, final String userAgent, boolean persistent) throws UnknownHostException {
        this(context, resolveAddresses(hostname), port, userAgent, persistent);
    }

    public ConnectTask(final Context context, final List<InetAddress> addresses, final int port) {
        this(context, addresses, port, null, false);
    }

    public ConnectTask(final Context context, final List<InetAddress> addresses, final int port, final String userAgent) {
        this(context, addresses, port, userAgent, false);
    }

    public ConnectTask(final Context context, final List<InetAddress> addresses, final int port, final String userAgent, boolean persistent) {
        super(context);
        this.addresses = addresses;
        this.port = port;
        this.userAgent = userAgent;
        this.persistent = persistent;
    }

    /**
     * Produces a list of exactly one address, the first one the lookup returns.
     */
    private static List<InetAddress> resolveAddresses(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        addresses.add(InetAddress.getByName(hostname));
        return addresses;
    }

    // Returns false whenever the task was stopped before the device got registered.
    public Boolean connect() {
        if (isStopped()) {
            return false;
        }
        Device device = DeviceManager.getInstance().obtainDevice(addresses);
        if (persistent) {
            // Sets the registering flag only for persistent tasks; a non-persistent task leaves
            // the device's flag unchanged.
            device.setRegistering(persistent);
        }
        // Stop checks sit between the steps, so cancelling during one step stops the task before
        // the next one starts.
        if (isStopped()) {
            return false;
        }
        if (!device.isConnected()) {
            device.tryConnect(port);
        } else {
            if (persistent) {
                DeviceManager.getInstance().removeDevice(device.getId());
            }
        }
        // The user agent string, when given, is stored as the device's host name.
        if (userAgent != null) device.setHostName(userAgent);
        if (isStopped()) {
            return false;
        }
        DeviceManager.getInstance().addDevice(device);
        return true;
    }
}
