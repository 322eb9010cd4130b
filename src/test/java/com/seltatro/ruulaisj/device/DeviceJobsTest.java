/*
 * Runs the device jobs by their NativeCalls names and checks both ends: the scripts the app sends
 * to the engine, through App.awaitScript, and the messages DeviceHost received. The helpers are
 * used in a set order. reset leaves nothing connected or remembered. find turns on the ipcache
 * listing and searches until a device is connected. connect calls devices.connect with the host's
 * endpoint and waits for a registration. got waits for a message of one action. Jobs that work on
 * a found device come after find, and jobs that need a registered device come after connect.
 */
package com.seltatro.ruulaisj.device;

import static org.junit.Assert.*;

import com.seltatro.ruulaisj.ConfigStore;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.device.connection.Device;
import com.seltatro.ruulaisj.device.connection.DeviceManager;
import com.seltatro.ruulaisj.discover.ResumeTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.javascript.NativeCalls;
import org.cocos2dx.lib.ShadowNativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.App;
import standin.DeviceHost;

// The devices, rtvgame and ctrler jobs against the device host stand-in; each test starts with no
// device connected and every finder off.
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The static helpers read connected and registered devices from it.
     */
    static final DeviceManager devices = DeviceManager.getInstance();

    @Before
    public void launch() throws Exception {
        App.launch();
        NativeCalls.call("app.init", "");
        // An empty ignore list means no test starts with the host ignored, as
        // ignoreIsKeptAcrossStarts leaves it.
        ConfigStore.getInstance().putStringList("device_ignorelist", new ArrayList<>());
        reset();
    }

    @After
    public void finish() {
        App.finish();
    }

    /**
     * The finders go off and the host answers again, then known endpoints are forgotten. The host
     * is dropped while search runs, and the call waits up to 9 s until no device is connected.
     * Search is stopped and the recordings cleared, so a test sees only its own scripts and
     * messages.
     */
    static void reset() {
        DeviceHost.listed(false);
        DeviceHost.advertise(false);
        DeviceHost.answers = true;
        forget();
        // with discovery running, the drop can't restart it on an endpoint a late notify kept again
        NativeCalls.call("devices.search.start", "");
        DeviceHost.drop();
        assertTrue(App.await(() -> devices.getDevices().stream().noneMatch(Device::isConnected), 9000));
        // A second forget clears any last endpoint or history written again while the drop was
        // going on.
        forget();
        NativeCalls.call("devices.search.stop", "");
        ShadowNativeCalls.clear();
        DeviceHost.received.clear();
    }

    static void forget() {
        ResumeTask.setLastEndpoint(null);
        ConfigStore.getInstance().putStringList("link_history", new ArrayList<>());
    }

    // Finds the host through the ipcache, unregistered; gives its id.
    static String find() {
        DeviceHost.listed(true);
        NativeCalls.call("devices.search.start", "");
        // With only the listing on, the ipcache is what lets the search find the host, within 15
        // s.
        assertTrue(App.await(() -> devices.getDevices().stream().anyMatch(Device::isConnected), 15000));
        return devices.getDevices().stream().filter(Device::isConnected).findFirst().get().getId();
    }

    static void connect() {
        NativeCalls.call("devices.connect", DeviceHost.endpoint());
        // A script holding "registered":" followed by an id means a device got registered.
        assertTrue(App.awaitScript("\"registered\":\"", 15000));
    }

    static JSONObject got(String action) {
        // The action is the assertion message, so a timeout names the action that never came.
        assertTrue(action, App.await(() -> DeviceHost.got(action) != null, 9000));
        return DeviceHost.got(action);
    }

    // Each as the start's call line: the name, a space, the args.
    static void calls(String... lines) {
        // Each line is split at its first space: "rtvgame.play {\"mode\":1}" gives rtvgame.play
        // and {"mode":1}, and "rtvgame.close " gives empty args. A line with no space makes
        // indexOf return -1, and substring then throws.
        for (String line : lines)
            NativeCalls.call(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
    }

    static String actions() {
        StringBuilder all = new StringBuilder();
        // The actions are joined in the order received, space-separated; a message with no action
        // adds an empty word.
        DeviceHost.received.forEach(m -> all.append(m.optString("action")).append(' '));
        return all.toString().trim();
    }

    @Test
    public void searchFindsTheHostByEachFinderAlone() {
        // Finders 0 to 3 are advertising, the ipcache listing, the link history and the last
        // endpoint, each turned on alone after a reset.
        for (int finder = 0; finder < 4; finder++) {
            reset();
            if (finder == 0)
                DeviceHost.advertise(true);
            if (finder == 1)
                DeviceHost.listed(true);
            if (finder == 2)
                ConfigStore.getInstance().putStringList("link_history", Arrays.asList(DeviceHost.endpoint()));
            if (finder == 3)
                ResumeTask.setLastEndpoint(DeviceHost.endpoint());
            NativeCalls.call("devices.search.start", "");
            assertTrue("finder " + finder, App.awaitScript("\"name\":\"standin-host\"", 30000));
            // The found device's script already carries the host's uuid as deviceId, so a 100 ms
            // wait is enough.
            assertTrue(App.awaitScript("\"deviceId\":\"" + DeviceHost.uuid, 100));
        }
        // the last endpoint is connected to register
        assertTrue(App.awaitScript("\"registered\":\"", 15000));
    }

    @Test
    public void connectingToAFoundDeviceRegistersIt() {
        // an unknown host is logged
        NativeCalls.call("app.ready", "1");
        assertTrue(App.awaitScript("ruulaisj.start(", 9000));
        // An endpoint that can't be resolved makes devices.connect answer "", and the failure is
        // seen only in the logs posted by flushLogs(true).
        assertEquals("", NativeCalls.call("devices.connect", "nosuchhost.invalid:7300"));
        RuulaiSjApi.flushLogs(true);
        assertTrue(App.await(() -> App.api.logs.toString().contains("nosuchhost"), 9000));
        find();
        connect();
        assertTrue(devices.getDevices().contains(devices.getRegisteredDevice()));
    }

    @Test
    public void onlyTheRegisteredDeviceReachesTheScript() throws Exception {
        String id = find();
        NativeCalls.acall("devices.send", "t0", "{\"cmd\":\"ask\"}");
        // Before registration an async send is answered at once with a null result and an error.
        assertTrue(App.awaitScript("runtime.async.callback('t0', null, ", 100));
        DeviceHost.send("{\"action\":\"score\",\"detail\":{\"p\":1}}");
        // This score comes before registration, and the count of one receive script below shows it
        // never reached the script.
        App.idle(1000);
        NativeCalls.call("devices.register", id);
        assertTrue(App.awaitScript("\"registered\":\"" + id, 9000));
        DeviceHost.send("{\"action\":\"score\",\"detail\":{\"p\":2}}");
        assertTrue(App.awaitScript("ruulaisj.device.receive(\"score\", {\"p\":2})", 9000));
        assertEquals(1, ShadowNativeCalls.scripts.stream().filter(s -> s.contains("receive")).count());
    }

    @Test
    public void aTimedOutRegistrationIgnoresALateAnswer() throws Exception {
        String id = find();
        // The host stops answering, so the registration stays pending until
        // devices.register.timeout gives it up, and a success sent after that registers nothing.
        DeviceHost.answers = false;
        NativeCalls.call("devices.register", id);
        got("register");
        NativeCalls.call("devices.register.timeout", id);
        DeviceHost.send("{\"action\":\"register\",\"detail\":{\"result\":\"success\"}}");
        App.idle(1500);
        assertNull(devices.getRegisteredDevice());
    }

    @Test
    public void unregisterLetsTheDeviceGo() {
        connect();
        NativeCalls.call("devices.unregister", "");
        got("unregister");
        assertTrue(App.awaitScript("notify({\"devices\":[]})", 9000));
        // discovery, restarted with no registered device, registers the last endpoint again
        assertTrue(App.await(() -> ShadowNativeCalls.scripts.stream()
                .filter(s -> s.contains("\"registered\"")).count() > 1, 9000));
    }

    @Test
    public void ignoreIsKeptAcrossStarts() throws Exception {
        String id = find();
        // devices.push answers "" for a found device that is not registered.
        assertEquals("", NativeCalls.call("devices.push", id));
        NativeCalls.call("devices.ignore", id);
        assertTrue(App.awaitScript("\"ignored\":true", 9000));
        // found again as a new entry, as after a restart
        reset();
        find();
        assertTrue(App.awaitScript("\"ignored\":true", 9000));
        assertEquals(Arrays.asList(DeviceHost.uuid), ConfigStore.getInstance().getStringList("device_ignorelist"));
        // registering takes the host off the ignore list
        ShadowNativeCalls.clear();
        connect();
        assertFalse(ShadowNativeCalls.scripts.toString().contains("\"ignored\":true"));
        assertEquals(0, ConfigStore.getInstance().getStringList("device_ignorelist").size());
    }

    @Test
    public void scriptAndDeviceTalk() throws Exception {
        connect();
        // A send's cmd becomes the host's action and its info lies under detail.
        NativeCalls.call("devices.send", "{\"cmd\":\"hello\",\"info\":{\"a\":1}}");
        assertEquals(1, got("hello").getJSONObject("detail").getJSONObject("info").getInt("a"));
        NativeCalls.acall("devices.send", "t1", "{\"cmd\":\"ask\",\"info\":{\"q\":2}}");
        // The host's answer to ask goes back as the callback of t1, in double quotes, unlike the
        // t0 answer given before registration.
        assertTrue(App.awaitScript("runtime.async.callback(\"t1\", {\"q\":2})", 9000));
        // When the host asks auth_perday, the app answers with the same uuid RuulaiSjApi keeps.
        DeviceHost.send("{\"action\":\"auth_perday\"}");
        assertEquals(RuulaiSjApi.getOrCreateUuid(App.controller.get()),
                got("auth_perday").getJSONObject("detail").getString("uuid"));
        DeviceHost.send("{\"action\":\"gameover\"}");
        assertTrue(App.awaitScript("ruulaisj.device.receive(\"gameover\", null)", 9000));
    }

    @Test
    public void gameCommandsNeedARegisteredDeviceAndAGameId() {
        String game = " {\"gameId\":\"g\"}";
        // A play before connect sends nothing, since the received actions start with connect.
        calls("rtvgame.play" + game);
        connect();
        calls("rtvgame.install" + game, "rtvgame.install.cancel" + game, "rtvgame.uninstall" + game, "rtvgame.play" + game,
                "rtvgame.play {\"mode\":1}", "rtvgame.play {bad", "rtvgame.close ", "rtvgame.leave ");
        // Waiting for leave, the last sent, before reading the whole list. Only one play arrived,
        // so the plays with no gameId or bad JSON were not sent, while close and leave go without
        // one.
        got("leave");
        assertEquals("connect register install installcancel uninstall play close leave", actions());
    }

    @Test
    public void controllerCommandsReachTheDevice() {
        // Sent before connect, so it never reaches the host.
        calls("ctrler.config pad");
        connect();
        calls("ctrler.load pad");
        // ctrler.load goes to the engine as ctrler.loadCtrler, not to the host.
        assertEquals(Arrays.asList("ctrler.loadCtrler pad"), ShadowNativeCalls.calls);
        calls("ctrler.config pad", "ctrler.fire {\"key\":\"B\"}", "ctrler.ready ", "ctrler.fire {\"key\":\"A\",\"params\":{}}");
        got("key");
        // The config arrives as ctrler, and only one of the two fires arrives as key: the A fire,
        // made after ctrler.ready.
        assertEquals("connect register ctrler key", actions());
    }
}
