/*
 * Reconnects to endpoints remembered under the "link_history" config key and keeps that list up to
 * date. discover reads the stored "host:port" strings and queues a ConnectTask for each one.
 * appendHistory puts a newly used endpoint at the front and drops older entries with the same
 * host, so each host appears once, most recent first.
 */
package com.seltatro.ruulaisj.discover;

import android.content.Context;
import android.util.Log;

import com.seltatro.ruulaisj.ConfigStore;
import com.seltatro.ruulaisj.task.ConnectTask;
import com.seltatro.ruulaisj.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class HistoryDiscover extends DiscoverTask {

    @Override
    public Object call() throws Exception {
        return discover();
    }

    public HistoryDiscover(Context context) {
        super(context);
    }
    private static final String TAG = HistoryDiscover.class.getSimpleName();

    public Boolean discover() throws Exception {
        List<String> history = ConfigStore.getInstance().getStringList("link_history");
        Log.d("RLDiscovers", "call history discover " + history);
        if (history != null) {
            for (String line : history) {
                // Null entries are skipped. Once the thread is interrupted, every remaining entry
                // is skipped too, but the loop still runs to the end and discover returns true.
                if (line != null && !isCancelled()) {
                    int point = line.indexOf(':');
                    // Entries with no colon, or with the colon at index 0 (an empty host), are
                    // ignored. A non-numeric port throws NumberFormatException out of discover,
                    // and later entries are not tried.
                    if (point > 0) {
                        String host = line.substring(0, point);
                        int port = Integer.parseInt(line.substring(point + 1));
                        TaskExecutor.getInstance().execute(new ConnectTask(context, host, port));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compares only the text before the first colon, so "a:1" and "a:2" count as the same host.
     */
    private static boolean sameHost(String left, String right) {
        String[] leftParts = left.split(":");
        String[] rightParts = right.split(":");
        return leftParts[0].equals(rightParts[0]);
    }

    public static void appendHistory(String endpoint) {
        try {
            List<String> list = ConfigStore.getInstance().getStringList("link_history");
            List<String> newList = new ArrayList<String>();
            newList.add(endpoint);
            if (list != null) {
                for (String oldItem : list) {
                    if (!sameHost(oldItem, endpoint)) {
                        newList.add(oldItem);
                    }
                }
            }
            ConfigStore.getInstance().putStringList("link_history", newList);

        } catch (Exception e) {
            Log.d(TAG, "append history error", e);
        }
    }
}
