/*
 * Receives one packet: head bytes, content slice by offset and length, and type.
 */
package com.zenvivo.fininfo.vioceCollection.audio.packet;

public interface PacketListener {
    void onPacket(byte[] headBuffer, byte[] contentBuffer, int offset, int length, int type);
}
