package com.zenvivo.synthesize.library.network;

/**
 * Told by NetworkStatusReceiver when the network comes back or goes away.
 */
public interface NetworkListener {

    void onConnected();

    void onDisconnected();
}
