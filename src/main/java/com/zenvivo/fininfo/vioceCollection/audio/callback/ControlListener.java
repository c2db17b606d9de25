package com.zenvivo.fininfo.vioceCollection.audio.callback;

/**
 * PacketDispatcher calls reset with 0 when a reset packet arrives.
 */
public interface ControlListener {
    void reset(int frequencyControl);
}
