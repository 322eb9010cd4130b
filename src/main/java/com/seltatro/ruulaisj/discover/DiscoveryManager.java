/*
 * Process-wide singleton that starts the four discovery jobs together on one cached thread pool
 * and later tears them down. start acts only while no pool exists, so repeated calls do not submit
 * the jobs twice. stop interrupts every job through shutdownNow, clears the pool reference so a
 * later start can launch them again, and disconnects devices through DeviceManager.
 */
package com.seltatro.ruulaisj.discover;

import android.content.Context;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiscoveryManager {
    private static final DiscoveryManager instance = new DiscoveryManager();
    private ExecutorService executor;
    /**
     * While false, stop does nothing: the jobs keep running and devices stay connected.
     */
    private boolean enabled = true;


    private DiscoveryManager(){
    }
    public static DiscoveryManager getInstance(){
        return instance;
    }
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void start(Context context) {
        Logger.info("start now "+executor);
        if(executor == null) {
            executor = Executors.newCachedThreadPool();
            executor.submit(new ResumeTask(context));
            executor.submit(new HistoryDiscover(context));
            executor.submit(new IpCacheFetcher(context));
            executor.submit(new MdnsDiscover(context));

        }
    }

    public void stop() {
        if (enabled) {
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = null;
            DeviceManager.getInstance().disconnectDevices(true);

        }
    }
}
