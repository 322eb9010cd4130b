/*
 * Process-wide singleton that keeps the list of discovered Devices and tracks which one is
 * registered and which is being registered. obtainDevice maps discovery addresses to a Device,
 * registerDevice starts a registration, onRegisterResult completes it, and removeDevice clears
 * both slots. Ignored hosts are stored by host uuid in ConfigStore under device_ignorelist, and
 * notifyListChanged reapplies that list before telling the single ManagerListener. Events and
 * callbacks from devices reach the listener only when they come from the registered device.
 */
package com.seltatro.ruulaisj.device.connection;

import android.util.Log;

import com.seltatro.ruulaisj.ConfigStore;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceManager {

    private static final String logTag = DeviceManager.class.getSimpleName();
    private static final DeviceManager INSTANCE = new DeviceManager();

    private ManagerListener listener = null;
    /**
     * Ids are handed out as 1, 2, 3 and so on, and are not reused after a device is removed.
     */
    private int nextId = 1;
    private List<Device> _devices = new ArrayList<Device>();
    /**
     * A random uuid made once per process and sent in every action envelope.
     */
    private String clientUuid = UUID.randomUUID().toString();
    /**
     * Holds the device whose register result was success; registeringDevice holds one still
     * waiting for its result. Either may be null.
     */
    private Device registeredDevice;
    private Device registeringDevice;

    private JSONObject profile;

    private DeviceManager() {
    }

    public static  DeviceManager getInstance(){
        return INSTANCE;
    }

    public void setListener(ManagerListener l){
        listener = l;
    }

    /**
     * Checks the addresses in order and reuses the first device that already knows one of them;
     * otherwise it creates a device with the next id. Example: a device knowing B, given [A, B],
     * is reused and learns A.
     */
    public synchronized Device obtainDevice(List<InetAddress> addresses){
        Device device = null;
        for (InetAddress a: addresses) {
            for (Device d: _devices) {
                if(d.hasAddress(a)){
                    device = d;
                    break;
                }
            }
            if(device != null) break;
        }
        if(device == null){
            device = new Device(String.valueOf(nextId));
            _devices.add(device);
            nextId++;
        }
        device.addAddresses(addresses);
        return device;
    }

    /**
     * Stores the profile for later registrations and pushes it to every connected device; a null
     * profile is stored but not sent.
     */
    public synchronized void setProfile(JSONObject profile) {
        this.profile = profile;
        if (this.profile != null) {
            for (Device d : _devices) {
                d.sendAction("profile", this.profile);
            }
        }
    }

    public synchronized List<Device> getDevices(){
        return new ArrayList<Device>(_devices);
    }

    public String getClientUuid(){
        return clientUuid;
    }

    public Device getRegisteredDevice(){
        return registeredDevice;
    }

    public void connectAll(){
        for (Device dev: _devices) {
            dev.connect();
        }
    }

    public void disconnectAll() {
        disconnectDevices(false);
    }

    /**
     * With excludeRegistered true, the registered device stays connected.
     */
    public void disconnectDevices(boolean excludeRegistered){
        List<Device> devs = new ArrayList<>(_devices);
        for (int i= 0; i<devs.size(); i++) {
            if(!excludeRegistered || devs.get(i) != getRegisteredDevice()) {
                devs.get(i).disconnect();
            }
        }
    }

    Device findDevice(String id) {
        Device device = null;
        for (Device d: _devices) {
            if(id.equals(d.getId())){
                device = d;
                break;
            }
        }
        return device;
    }

    /**
     * Clears the device's ignore mark first. Unless the device is already registered, it sends
     * unregister to a different device that is still pending, takes the pending slot and sends the
     * profile. An unconnected device reconnects, and its greeting calls this method again.
     */
    public void registerDevice(String id){
        Device device = findDevice(id);
        if(device != null){
            removeIgnored(device.getHostUuid());
            device.setIgnored(false);
            if(registeredDevice != device){
                if(registeringDevice != null
                        && registeringDevice != device){
                    registeringDevice.sendUnregister();
                }
                registeringDevice = device;
                device.sendProfile(profile);
            }
        }
    }

    /**
     * Only drops the pending slot and reconnects the device; no unregister is sent to the host.
     */
    public void cancelRegistration(String id) {
        if (registeringDevice != null && id.equals(registeringDevice.getId())) {
            Device dev = registeringDevice;
            registeringDevice = null;
            dev.connect();
            notifyListChanged(dev);
        }
    }

    public void unregisterDevice(){
        if(registeredDevice != null){
            registeredDevice.sendUnregister();
        }
    }

    public void connectDevice(String id){
        Device device = findDevice(id);
        if(device != null){
            device.notifyConnect();
        }
    }

    /**
     * The registered or registering device cannot be ignored. The list listener is notified either
     * way, even for an unknown id, which passes null.
     */
    public void ignoreDevice(String id){
        Device device = findDevice(id);
        if(device != null && device != registeredDevice && device != registeringDevice){
            device.setIgnored(true);
            addIgnored(device.getHostUuid());
        }
        notifyListChanged(device);
    }

    /**
     * The existing entry with the same host uuid takes the new one's addresses, and the new one is
     * dropped. The loop stops right after the removal, so the changed list is not iterated
     * further.
     */
    synchronized boolean mergeDuplicate(Device device) {
        boolean merged = false;
        for (Device d: _devices) {
            if(d != device && d.isSameDevice(device)){
                d.absorb(device);
                _devices.remove(device);
                merged = true;
                break;
            }
        }
        return merged;
    }

    /**
     * Results from any device other than the pending one are ignored. On success, the previously
     * registered device is sent unregister before the new one takes its place.
     */
    public void onRegisterResult(Device device, boolean success) {
        if(registeringDevice != null && registeringDevice == device){
            registeringDevice = null;
            if(success) {
                unregisterDevice();
                registeredDevice = device;
            }
        }
    }

    public void removeDevice(Device device){
        if(registeringDevice == device){
            registeringDevice = null;
        }
        if(registeredDevice == device){
            registeredDevice = null;
        }
        synchronized (this) {
            _devices.remove(device);
        }
        notifyListChanged(device);
    }

    // Takes the device out of the list only; its registration is left as it is.
    public synchronized void removeDevice(String id){
        _devices.remove(findDevice(id));
    }

    public synchronized void addDevice(Device device){
        if(!_devices.contains(device)){
            _devices.add(device);
            notifyListChanged(device);
        }
    }

    /**
     * Reapplies the stored ignore list to every device before notifying. This pass only sets marks
     * and never clears them, so clearing happens in registerDevice.
     */
    public void notifyListChanged(Device device){
        try {
            List<String> ignoreList = ConfigStore.getInstance().getStringList("device_ignorelist");
            for (Device dev : _devices) {
                if (ignoreList.contains(dev.getHostUuid())) {
                    dev.setIgnored(true);
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "catch exception");
        }
        if(listener != null){
            listener.onListChanged();
        }
    }

    /**
     * Events from any device other than the registered one are dropped.
     */
    public void dispatchEvent(Device device, String action, JSONObject info){
        if(registeredDevice == device) {
            if (listener != null) {
                listener.onEvent(action, info);
            }
        }
    }

    public void dispatchAction(Device device, String action, JSONObject info){
        if(registeredDevice == device){
            if(listener != null){
                listener.onAction(action, info);
            }
        }
    }

    /**
     * Json表示结构
     * {
     *     devices: list{*},
     *     registered: id,
     *     registering: id
     * }
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray devArr = new JSONArray();
        try {
            for (Device d: getDevices()) {
                // Only devices passing isAvailable are listed, while the registered and
                // registering ids are written regardless.
                if(d.isAvailable()){
                    devArr.put(d.toJson());
                }
            }
            json.put("devices", devArr);
            if(registeredDevice != null){
                json.put("registered", registeredDevice.getId());
            }
            if(registeringDevice != null){
                json.put("registering", registeringDevice.getId());
            }
        } catch (Exception e) {
            Log.e(logTag, "devices to json array error", e);
        }
        return json;
    }

    public interface ManagerListener{
        void onAction(String action, JSONObject info);
        void onListChanged();
        void onEvent(String action, JSONObject info);
    }

    /**
     * Reads, modifies and writes back the stored list; an uuid that is already present is not
     * added twice, but the list is still written.
     */
    private void addIgnored(String uuid) {
        try {
            List<String> ignoreList = ConfigStore.getInstance().getStringList("device_ignorelist");
            if (!ignoreList.contains(uuid)) {
                ignoreList.add(uuid);
            }
            ConfigStore.getInstance().putStringList("device_ignorelist", ignoreList);
        } catch (Exception e) {
            Log.d(logTag, "append ignore error", e);
        }
    }

    /**
     * Removes one occurrence of the uuid and writes the list back.
     */
    private void removeIgnored(String uuid) {
        try {
            List<String> ignoreList = ConfigStore.getInstance().getStringList("device_ignorelist");
            ignoreList.remove(uuid);
            ConfigStore.getInstance().putStringList("device_ignorelist", ignoreList);
        } catch (Exception e) {
            Log.d(logTag,"remove ignore error", e);
        }
    }


}
