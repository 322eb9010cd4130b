/*
 * Static helper that reads the current Wi-Fi IPv4 address from the system WifiManager and turns it
 * into an InetAddress.
 */
package com.seltatro.common;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetworkUtil {
    /**
     * Private, so the class is used only through its static method.
     */
    private NetworkUtil() {
    }

    /**
     * The phone's Wi-Fi IPv4 address. WifiInfo gives it as an int in little-endian byte order.
     */
    public static InetAddress getLocalAddress(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // Bytes are taken low byte first, so the int 0x0100A8C0 becomes C0 A8 00 01, that is
        // 192.168.0.1.
        byte[] address = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        return InetAddress.getByAddress(address);
    }
}
