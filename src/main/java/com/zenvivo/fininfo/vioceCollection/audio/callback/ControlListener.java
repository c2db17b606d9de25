package com.zenvivo.fininfo.vioceCollection.audio.callback;

/**
 * PacketDispatcher calls onTokenGranted with 0 when the token packet (type 40) arrives.
 */
public interface ControlListener {
    void onTokenGranted(int code);
}
