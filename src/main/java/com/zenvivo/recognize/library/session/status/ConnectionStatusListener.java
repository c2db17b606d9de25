/*
 * Marker interface that adds nothing to StatusListener.
 */
package com.zenvivo.recognize.library.session.status;

public interface ConnectionStatusListener extends StatusListener {
}
