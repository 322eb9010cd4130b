/*
 * Tracks one remote host known at one or more network addresses by racing one SocketClient thread
 * per address. The connector whose greeting arrives becomes the active one, and the other
 * candidates are detached. While a connector is active, isConnected is true and the send methods
 * forward actions through it; without one they do nothing. Registration runs through
 * DeviceManager: registerDevice calls sendProfile, the host answers with a register result, and
 * losing the active connector or an unregister message resets it and removes the device from the
 * manager. Sync data is cached for toJson.
 */
package com.seltatro.ruulaisj.device.connection;

import android.util.Log;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.remote.channel.SocketClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Device {

    public interface DeviceListener {
        void onConnect();
        void onDisconnect();
    }

    private static final String logTag = Device.class.getSimpleName();

    private final String id;
    private final List<DeviceListener> listeners = new ArrayList<>();

    /**
     * Every connector started by tryConnect or connect and not yet detached; handleGreeting and
     * disconnect empty it.
     */
    private final List<CommandConnector> connectors = new ArrayList<>();
    /**
     * The active connector; null means not connected, and only handleGreeting sets it to a value.
     */
    private CommandConnector connector;
    private String hostName;
    private String hostUuid;
    private final List<InetAddress> addresses = new ArrayList<>();
    /**
     * Last port for which tryConnect finished starting attempts, 0 until then; connect() retries
     * it.
     */
    private int port;
    private boolean registered = false;
    /**
     * When true, a completed greeting leads to registration; when false, the greeting ends in
     * disconnect.
     */
    private boolean registering;
    private boolean ignored;
    /**
     * Connector remembered by disconnect(), so connect() and sendProfile can restart it.
     */
    private CommandConnector pendingConnector;
    private JSONArray disks;
    private JSONObject running;
    private JSONArray players;
    private JSONObject info;

    public Device(String id){
        this.id = id;
        registering = false;
    }

    public String getId() {
        return id;
    }

    public String getHostUuid() {
        return hostUuid;
    }

    public String getEndpoint(){
        if(connector != null && connector instanceof SocketClient){
            return ((SocketClient)connector).getEndpoint();
        }
        return null;
    }

    /**
     * If a connector is already active, registration is requested right away; otherwise it waits
     * for the greeting.
     */
    public void setRegistering(boolean registering){
        this.registering = registering;
        if(isConnected()){
            DeviceManager.getInstance().registerDevice(id);
        }
    }

    /**
     * Compares textual host addresses, so two InetAddress objects with the same address but
     * different host names count as equal.
     */
    public boolean hasAddress(InetAddress target){
        String address = target.getHostAddress();
        boolean hasAddress = false;
        for (InetAddress known: addresses) {
            String knownAddress = known.getHostAddress();
            if(knownAddress != null && knownAddress.equals(address)){
                hasAddress = true;
                break;
            }
        }
        return hasAddress;
    }

    /**
     * Returns false while this device has no host uuid yet, so duplicates can only be detected
     * after a greeting supplies one.
     */
    public boolean isSameDevice(Device other){
        return hostUuid != null && hostUuid.equals(other.hostUuid);
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * Appends only addresses whose text form is not yet known. Each added address joins the list
     * being checked, so duplicates inside newAddresses are dropped too.
     */
    public void addAddresses(List<InetAddress> newAddresses){
        for (InetAddress a: newAddresses) {
            String address = a.getHostAddress();
            boolean exists = false;
            for (InetAddress known: addresses) {
                String knownAddress = known.getHostAddress();
                if(knownAddress != null && knownAddress.equals(address)){
                    exists = true;
                    break;
                }
            }
            if(!exists){
                addresses.add(a);
            }
        }
    }

    /**
     * Tells listeners to connect only while no connector is active; it starts no connection
     * itself.
     */
    public void notifyConnect(){
        if(!isConnected()) {
            for (DeviceListener l : listeners) {
                l.onConnect();
            }
        }
    }

    /**
     * Starts one SocketClient thread for each known address that has no tracked connector for port
     * p. Example: with addresses A and B and a connector for A on p already tracked, only B gets a
     * new client. The inner isConnected check stops new attempts once a greeting has made a
     * connector active, returning without recording the port.
     */
    public void tryConnect(int p){
        if(!isConnected()) {
            for (InetAddress a : addresses) {
                // skip addresses that already have a connector for this port
                boolean exist = false;
                for (CommandConnector c : connectors) {
                    if (c instanceof SocketClient && ((SocketClient) c).matches(a, p)) {
                        exist = true;
                        break;
                    }
                }
                if(!exist) {
                    if(!isConnected()) {
                        Logger.debug("try " + a + " " + p);
                        SocketClient c = new SocketClient(a, p, this);
                        Thread t = new Thread(c);
                        connectors.add(c);
                        t.start();
                        Log.d(logTag, "attempt " + a + " : " + p);
                    }else{
                        return;
                    }
                }
            }
            // Recorded only when the loop ran to its end, so connect() can retry this port later.
            port = p;

        }
    }

    /**
     * Reuses the connector kept by disconnect() if there is one that is not still active (its
     * thread still runs). Otherwise it retries the last port on a new thread, and does nothing
     * while port is still 0.
     */
    public void connect() {
        if (pendingConnector != null && pendingConnector != connector) {
            Thread t = new Thread(pendingConnector);
            connectors.add(pendingConnector);
            t.start();
        } else {
            if (port > 0) {
                // tryConnect runs on a fresh thread, so the caller does not wait while clients are
                // created.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tryConnect(port);
                    }
                }).start();
            }
        }
    }

    public void disconnect() {
        if(isConnected()) {
            // remembered so that connect() can reuse it later
            pendingConnector = connector;
            if(connector == null){
                Logger.debug("start to disconnect "+connector);
                connector.detach();
                connector = null;
            }
        }
        // Iterates over a copy because detach calls back into onConnectorDisconnect, which removes
        // entries from connectors during the loop.
        List<CommandConnector> disconnectors = new ArrayList<>(connectors);
        for (CommandConnector c: disconnectors) {
            c.detach();
        }
        connectors.clear();
        // Listeners are told of the disconnect on every call, even if nothing was connected.
        for (DeviceListener l: listeners) {
            l.onDisconnect();
        }
    }

    /**
     * Takes only the other device's addresses; its connectors, host data and registration state
     * are not carried over.
     */
    public void absorb(Device other){
        addAddresses(other.addresses);
    }

    public boolean isConnected() {
        return connector != null;
    }

    public void sendAction(String action, JSONObject data){
        if(isConnected()){
            connector.sendAction(action, data);
        }
    }

    /**
     * With an active connector, it sends the profile under "profile" in a register action and
     * clears registering. Otherwise, if a remembered connector exists, it sets registering and
     * reconnects, so the next greeting calls registerDevice and this method again. With neither,
     * nothing happens.
     */
    protected void sendProfile(JSONObject data){
        if(isConnected()){
            try {
                JSONObject dt = new JSONObject();
                dt.put("profile", data);
                connector.sendAction("register", dt);
            } catch (Exception e) {
                Logger.error(e);
            }
            registering = false;
        }else if(pendingConnector != null) {
            registering = true;
            connect();
        }
    }

    protected void sendUnregister(){
        if(isConnected()){
            connector.sendAction("unregister");
        }
    }

    public void sendInstall(JSONObject data){
        if(isConnected()){
            connector.sendAction("install", data);
        }
    }

    public void sendInstallCancel(JSONObject data){
        if(isConnected()){
            connector.sendAction("installcancel", data);
        }
    }

    public void sendUninstall(JSONObject data){
        if(isConnected()){
            connector.sendAction("uninstall", data);
        }
    }

    public void sendPlay(JSONObject data){
        if(isConnected()){
            connector.sendAction("play", data);
        }
    }

    public void sendClose(){
        if(isConnected()){
            connector.sendAction("close");
        }
    }

    public void sendLeave(){
        if(isConnected()){
            connector.sendAction("leave");
        }
    }

    public void sendController(String ctrlerId){
        if(isConnected()){
            try {
                JSONObject dt = new JSONObject();
                dt.put("ctrlerId", ctrlerId);
                connector.sendAction("ctrler", dt);
            } catch (Exception e) {
                Log.e(logTag, "install game error", e);
            }
        }
    }

    public void sendKey(JSONObject data){
        if(isConnected()) {
            connector.sendAction("key", data);
        }
    }

    /**
     * Accepts the connector that is already active. It also accepts a still-tracked connector
     * while none is active, first sending it connect. Any other connector is refused.
     */
    public boolean acceptConnector(CommandConnector connector){
        boolean accepted = false;
        if(this.connector != connector) {
            if (hasConnector(connector) && this.connector == null) {
                connector.sendAction("connect");
                accepted = true;
            }
        }else{
            accepted = true;
        }
        return accepted;
    }

    /**
     * Only losing the active connector resets registration; a losing candidate is just dropped
     * from the list.
     */
    public void onConnectorDisconnect(CommandConnector c) {
        if(connector == c){
            Log.d(logTag,"on disconnect "+hostName+" "+this);
            connector = null;
            resetRegistration();
        }
        connectors.remove(c);
    }

    /**
     * Removing the device from DeviceManager also clears its registered or registering slot and
     * notifies the list listener.
     */
    public void resetRegistration(){
        registered = false;
        DeviceManager.getInstance().removeDevice(this);
    }

    /**
     * Messages whose action is not greeting are ignored. If the greeting's host uuid matches
     * another known device, that device takes over this one's addresses, and this one is dropped
     * and disconnected before its name or registration is handled.
     */
    public void handleGreeting(CommandConnector c, JSONObject data){
        if(data.optString("action").equals("greeting")){
            info = data.optJSONObject("detail");
            Log.d(logTag, "device info "+info);
            connector = c;
            // Iterates over a copy because each detach removes itself from connectors through
            // onConnectorDisconnect.
            for (CommandConnector other: new ArrayList<>(connectors)) {
                if(other != c){
                    other.detach();
                }
            }
            connectors.clear();
            if(info.has("host_uuid")){
                hostUuid = info.optString("host_uuid");
                if(DeviceManager.getInstance().mergeDuplicate(this)) {
                    disconnect();
                    return;
                }
            }
            if(info.has("host_name")){
                // A host name that is already known is kept; only the first greeting that carries
                // one sets it.
                if(hostName == null) {
                    try {
                        setHostName(info.optString("host_name"));
                    } catch (Exception e) {
                        Log.d(logTag, "greeting update name error: " + e);
                    }
                }
            }
            // Without a pending registration, the connection is dropped right after the greeting,
            // but the device stays listed with its host name and uuid.
            if(registering) {
                DeviceManager.getInstance().registerDevice(id);
            }else{
                disconnect();
            }
            DeviceManager.getInstance().notifyListChanged(this);
        }

    }

    /**
     * Routes by action: register, unregister, sync, callback and auth_perday are handled here. Any
     * other action, including a missing one, goes to DeviceManager, which forwards it only for the
     * registered device.
     */
    public void handleMessage(CommandConnector c, JSONObject data){
        String action = data.optString("action");
        JSONObject detail = data.optJSONObject("detail");

        if(action.equals("register")){
            handleRegisterResult(detail);
        }else if(action.equals("unregister")){
            resetRegistration();
        } else if (action.equals("sync")) {
            handleSync(detail);
        }else if(action.equals("callback")){
            handleCallback(detail);
        } else if (action.equals("auth_perday")) {
            // The host's auth_perday request is answered with an auth_perday action that carries
            // this app's uuid.
            requestAuth(1);
        } else {
            DeviceManager.getInstance().dispatchEvent(this, action, detail);
        }
    }

    /**
     * Results other than success or fail are ignored, and fail leaves registered unchanged.
     */
    private void handleRegisterResult(JSONObject data){
        String result = data.optString("result");
        if(result.equals("success")){
            registered = true;
            DeviceManager.getInstance().onRegisterResult(this, true);
        }else if("fail".equals(result)){
            DeviceManager.getInstance().onRegisterResult(this, false);
        }
    }

    /**
     * Missing disks or players become null through optJSONArray and are then left out of toJson;
     * running is cleared when absent.
     */
    private void handleSync(JSONObject data) {
        disks = data.optJSONArray("disks");
        if(data.has("running")) {
            running = data.optJSONObject("running");
        } else {
            running = null;
        }
        players = data.optJSONArray("players");
        DeviceManager.getInstance().notifyListChanged(this);
    }

    /**
     * Callbacks without a token are dropped; the token is passed on as the action name.
     */
    private void handleCallback(JSONObject data){
        if(data.has("token")) {
            DeviceManager.getInstance().dispatchAction(this, data.optString("token"), data.optJSONObject("info"));
        }
    }

    /**
     * Maps authType 1 to auth_perday and 2 to auth_now; any other value sends nothing.
     */
    private void requestAuth(int authType) {
        String action = null;
        if (authType == 1) {
            action = "auth_perday";
        } else if (authType == 2) {
            action = "auth_now";
        }
        if (action != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("uuid", RuulaiSjApi.getOrCreateUuid(
                        AppActivity.getContext()));
                sendAction(action, data);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public boolean isActiveConnector(CommandConnector c) {
        return connector == c;
    }

    public boolean hasConnector(CommandConnector c){
        return connectors.contains(c);
    }

    /**
     * Requires a host name plus either a host uuid or at least one listener; DeviceManager.toJson
     * lists only such devices.
     */
    public boolean isAvailable() {
        return hostName != null && (
                hostUuid != null || listeners.size() > 0
        );
    }

    /**
     * connected reports whether a host uuid is known, not whether a connector is active, and
     * ignored is also true while registering is set.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("name", getHostName());
            json.put("connected", hostUuid != null);
            json.put("ignored", registering || isIgnored());
            json.put("deviceId", hostUuid);
            if (disks != null) {
                json.put("disks", disks);
            }
            if (running != null) {
                json.put("running", running);
            }
            if (players != null) {
                json.put("players", players);
            }
        } catch (Exception e) {
            Log.e(logTag, "device to json error", e);
        }
        return json;
    }
}
