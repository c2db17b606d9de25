/*
 * Receives one server packet: header bytes, a body slice and a connection type.
 */
package com.zenvivo.recognize.library.session.callback;

public interface PacketListener {
    void onPacketReceived(byte[] headBuffer, byte[] dataBuffer, int offset, int length, int connectionType);
}
