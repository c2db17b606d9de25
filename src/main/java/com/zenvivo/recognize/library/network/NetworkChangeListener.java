package com.zenvivo.recognize.library.network;

import com.zenvivo.recognize.library.longSpeech.network.NetworkListener;

/**
 * Told of every connectivity change after the first one received.
 */
public interface NetworkChangeListener extends NetworkListener {
}
