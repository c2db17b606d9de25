/*
 * Process-wide broadcast receiver that turns connectivity broadcasts into onConnected or
 * onDisconnected calls on registered listeners. register hooks the singleton up to connectivity
 * changes. The first broadcast received is dropped, and each later one is checked with
 * NetworkUtils and passed to every listener.
 */
package com.zenvivo.recognize.library.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *   监听网络变化.
 * </p>
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    private static NetworkStatusReceiver instance;
    private List<NetworkChangeListener> listeners = new ArrayList<>();
    /**
     * The connectivity broadcast is sticky, so the first delivery after registering reports the
     * current state rather than a change; this flag is cleared on that call and never set again.
     */
    private boolean ignoreFirst = true;

    private NetworkStatusReceiver() {
    }

    public synchronized static NetworkStatusReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStatusReceiver();
        }
        return instance;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // 忽略第一次收到的广播
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }
        boolean connected = NetworkUtils.isNetworkConnected(context);
        if (connected) {
            Logger.info("网络已连接");
            notifyConnected();
        } else {
            Logger.error("网络已断开");
            notifyDisconnected();
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(getInstance(), filter);
    }

    public synchronized void addListener(NetworkChangeListener listener) {
        // Adding the same listener twice has no effect, so each listener is notified once per
        // broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners are called in the order they were added, while this object's lock is held.
     */
    private synchronized void notifyConnected() {
        for (NetworkChangeListener listener : listeners) {
            listener.onConnected();
        }
    }

    private synchronized void notifyDisconnected() {
        for (NetworkChangeListener listener : listeners) {
            listener.onDisconnected();
        }
    }
}
