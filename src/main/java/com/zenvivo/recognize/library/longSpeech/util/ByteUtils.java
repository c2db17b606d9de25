/*
 * Reads four bytes as a little-endian int: for example, bytes 01 02 00 00 give 0x0201 = 513.
 */
package com.zenvivo.recognize.library.longSpeech.util;

public class ByteUtils {

    public static int readIntLittleEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 3] & 0xFF) << 24);
    }

}
