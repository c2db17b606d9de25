/*
 * A process-wide broadcast receiver that turns connectivity broadcasts into connected or
 * disconnected callbacks on registered listeners. register hooks the singleton to
 * CONNECTIVITY_ACTION. onReceive drops the first broadcast it gets, then checks
 * NetworkUtil.isNetworkAvailable and notifies each listener in order of addition. Access to the
 * listener list is synchronized on the instance.
 */
package com.zenvivo.recognize.library.longSpeech.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenvivo.recognize.library.longSpeech.util.Logger;
import com.zenvivo.recognize.library.longSpeech.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusReceiver extends BroadcastReceiver {

    private static NetworkStatusReceiver instance;

    private List<NetworkListener> listeners = new ArrayList<>();
    /**
     * Cleared on the first broadcast and never set again, so only one broadcast is dropped over
     * the singleton's life, even if register runs more than once.
     */
    private boolean ignoreNext = true;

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
        // the first broadcast after registering is skipped
        if (ignoreNext) {
            ignoreNext = false;
            return;
        }
        if (NetworkUtil.isNetworkAvailable(context)) {
            Logger.logInfo("网络已连接");

            notifyConnected();
        } else {
            Logger.logInfo("网络已断开");

            notifyDisconnected();
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Passes the singleton, which is the same object as this.
        context.registerReceiver(getInstance(), intentFilter);
    }

    /**
     * contains uses equals, so adding the same listener object again has no effect.
     */
    public synchronized void addListener(NetworkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Holds the instance lock while calling out, so an addListener from another thread waits until
     * every listener has been called.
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
