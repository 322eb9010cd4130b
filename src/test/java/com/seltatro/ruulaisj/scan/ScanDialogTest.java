/*
 * Opens the scan dialog with app.scan in setup and gives it decoded texts through
 * ScanFrames.frame. It checks that a second scan adds no dialog, that a device endpoint connects,
 * registers the host and closes the dialog, and that texts that are not device codes connect
 * nowhere and keep it open.
 */
package com.seltatro.ruulaisj.scan;

import static org.junit.Assert.*;

import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.cocos2dx.javascript.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.App;
import standin.DeviceHost;
import standin.ScanFrames;

// app.scan and the frames the scan dialog's camera sees.
@RunWith(RobolectricTestRunner.class)
public class ScanDialogTest {
    @Before
    public void scan() {
        App.launch();
        NativeCalls.call("app.init", "");
        NativeCalls.call("app.scan", "");
        App.idle();
    }

    @After
    public void finish() {
        App.finish();
    }

    @Test
    public void secondScanOpensNoSecondDialog() {
        NativeCalls.call("app.scan", "");
        App.idle();
        // Still one dialog after the second app.scan, and it is the scan dialog.
        assertEquals(1, App.dialogs().size());
        assertTrue(App.dialogs().get(0) instanceof ScanDialog);
    }

    @Test
    public void deviceCodeRegistersAndDismisses() throws Exception {
        DeviceHost.start();
        ScanFrames.frame(DeviceHost.endpoint());
        assertTrue(App.awaitScript("devices.connected.", 5000));
        Device device = DeviceManager.getInstance().getRegisteredDevice();
        assertEquals(DeviceHost.uuid, device.getHostUuid());
        // A wait of 0 checks the script is already there, after the first connected script was
        // seen.
        assertTrue(App.awaitScript("ruulaisj.run(\"devices.connected." + device.getId() + "\", true)", 0));
        assertTrue(App.await(() -> !ScanDialog.getInstance().isAdded(), 1000));
    }

    // Each frame that holds no device code connects nowhere and asks for the next one.
    @Test
    public void framesWithoutDeviceCodeAskForNext() throws Exception {
        // A loopback socket on a free port with a backlog of 1. One frame is a URL to it, so any
        // attempt to connect would be accepted.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Empty text, an http URL with a port and a bare address: none is a device code.
            for (String text : new String[] {"", "http://" + "127.0.0.1:" + device.getLocalPort(), "127.0.0.1", ""}) {
                ScanFrames.frame(text);
            }
            device.setSoTimeout(500);
            // No connection came within 500 ms, so accept times out.
            assertThrows(SocketTimeoutException.class, device::accept);
        }
        // Nothing was logged under PreviewFrameHandler while these frames were handled, and the
        // dialog is still open.
        assertEquals("[]", ShadowLog.getLogsForTag("PreviewFrameHandler").toString());
        assertTrue(ScanDialog.getInstance().isAdded());
    }
}
