/*
 * Receives a connection status code together with its connection type.
 */
package com.zenvivo.fininfo.vioceCollection.audio.status;

public interface ConnectionStatusListener {
    void onStatusChange(int type, int status);
}
