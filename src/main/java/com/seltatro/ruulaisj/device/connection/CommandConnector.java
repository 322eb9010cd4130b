/*
 * Abstract base for a command channel to one Device. Subclasses implement sendMessage and run on
 * their own thread. sendAction wraps each action in a JSON envelope, and detach hands the
 * disconnect back to the owning Device.
 */
package com.seltatro.ruulaisj.device.connection;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommandConnector implements Runnable {

    protected final Device device;

    public CommandConnector(Device dev){
        // The device is checked only by this assert, which runs only when assertions are enabled.
        assert dev != null: "CommandConnector requires a not-null device";
        device = dev;
    }

    protected String getLogTag(){
        return getClass().getSimpleName();
    }

    public void detach() {
        if(device != null) {
            device.onConnectorDisconnect(this);
        }
    }

    public void sendAction(String action){
        sendAction(action, null);
    }

    public void sendAction(String action, JSONObject data){
        JSONObject msg = new JSONObject();
        try{
            // The envelope carries the time in whole seconds, the per-process client uuid, the
            // action name and an optional detail, which is null for the one-argument overload.
            msg.put("time", System.currentTimeMillis()/1000);
            msg.put("client_uuid", DeviceManager.getInstance().getClientUuid());
            msg.put("action", action);
            msg.put("detail", data);
            sendMessage(msg);
        }catch(JSONException e){
            Log.e(getLogTag(), "send action "+action+" error",e);
        }
    }

    protected abstract void sendMessage(JSONObject data);
}
