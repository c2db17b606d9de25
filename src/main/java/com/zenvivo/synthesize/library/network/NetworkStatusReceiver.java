/*
 * Single broadcast receiver that turns connectivity-change broadcasts into onConnected or
 * onDisconnected calls on registered NetworkListeners. The first broadcast it receives is skipped,
 * because registering for this sticky action delivers the current state at once rather than a
 * change.
 */
package com.zenvivo.synthesize.library.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvivo.synthesize.library.speech.Logger;
import com.zenvivo.synthesize.library.speech.TextSplitter;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusReceiver extends BroadcastReceiver {

    private static NetworkStatusReceiver instance;

    private List<NetworkListener> listeners = new ArrayList<>();

    /**
     * Never reset, so only the first broadcast in the instance's lifetime is skipped, even if
     * register is called again later.
     */
    private boolean isFirst = true;

    private NetworkStatusReceiver() {
    }

    public static synchronized NetworkStatusReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStatusReceiver();
        }
        return instance;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        //ignore first event
        if (isFirst) {
            isFirst = false;
            return;
        }
       
        if (TextSplitter.isNetworkConnected(context)) {
            Logger.i("网络已连接");
            notifyConnected();
        } else {
            Logger.d("网络已断开");
            notifyDisconnected();
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Always registers the singleton, whichever instance the method is called on.
        context.registerReceiver(NetworkStatusReceiver.getInstance(), filter);
    }

    public synchronized void addListener(NetworkListener listener) {
        // Duplicates are rejected by equals, so adding the same listener twice notifies it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Shares the instance lock with addListener, so listeners added from another thread wait until
     * the iteration is finished.
     */
    private synchronized void notifyConnected() {
        for (NetworkListener listener : listeners) {
            listener.onConnected();
        }
    }

    private synchronized void notifyDisconnected() {
        for (NetworkListener listener : listeners) {
            listener.onDisconnected();
        }
    }
}
