/*
 * Shares one connectivity receiver across the process and passes network changes on to registered
 * listeners. register and unregister attach the single instance to a Context for
 * CONNECTIVITY_ACTION. onReceive drops the first broadcast, then checks
 * AppUtils.isNetworkAvailable and calls each listener's connected or disconnected method. The
 * instance lock guards the listener list.
 */
package com.zenvivo.fininfo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusReceiver extends BroadcastReceiver {

    /*-----------constant-----------*/

    private static final String                    TAG       = NetworkStatusReceiver.class.getSimpleName();

    /*-----------variable-----------*/

    private static       NetworkStatusReceiver     instance;
    private              List<NetworkStateListener> listeners = new ArrayList<>();
    /**
     * CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once, and that
     * first delivery is dropped. The flag is never reset, so after unregister and register again
     * the first broadcast is delivered.
     */
    private              boolean                   skipInitial = true;


    /*-----------override-----------*/

    @Override
    public void onReceive(Context context, Intent intent) {
        if (skipInitial) {
            skipInitial = false;
            return;
        }
        if (AppUtils.isNetworkAvailable(context)) {
            Log.d(TAG, "网络已连接");
            notifyConnected();
        } else {
            Log.d(TAG, "网络已断开");
            notifyDisconnected();
        }
    }


    /*-----------public method-----------*/

    private NetworkStatusReceiver() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls get one instance.
     */
    public synchronized static NetworkStatusReceiver getInstance() {
        if (instance == null)
            instance = new NetworkStatusReceiver();
        return instance;
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(getInstance(), intentFilter);
    }

    public void unregister(Context context) {
        // Unregistering a receiver that is not currently registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(getInstance());
    }

    public synchronized void addListener(NetworkStateListener listener) {
        // Duplicates by equals are ignored, so a listener is notified once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }


    /*-----------private method-----------*/

    private synchronized void notifyConnected() {
        // Iteration holds the lock on the main thread and walks a copy, so a listener that adds or
        // removes listeners from inside its callback does not change the list being walked.
        for (NetworkStateListener listener : new ArrayList<>(listeners)) {
            listener.onNetworkConnected();
        }
    }

    /**
     * Walks a snapshot, the same way notifyConnected does.
     */
    private synchronized void notifyDisconnected() {
        for (NetworkStateListener listener : new ArrayList<>(listeners)) {
            listener.onNetworkDisconnected();
        }
    }


    /*-----------inner class-----------*/

    public interface NetworkStateListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }
}
