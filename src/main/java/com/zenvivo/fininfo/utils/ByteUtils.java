/*
 * Converts between ints, 16-bit shorts and byte arrays in little-endian order, with the lowest
 * byte at the lowest index, and joins byte arrays.
 */
package com.zenvivo.fininfo.utils;

public class ByteUtils {

    /**
     * int to byte[]
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, which bytesToInt(src, 0) turns back
        // into 0x12345678.
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);

        return src;
    }

    public static int bytesToInt(byte[] src, int offset) {
        // Reads four bytes from offset, so offset + 3 must be a valid index. Masking with 0xFF
        // keeps a byte such as 0x80 from sign-extending into 0xFFFFFF80.
        return src[offset] & 0xFF
                | (src[offset + 1] & 0xFF) << 8
                | (src[offset + 2] & 0xFF) << 16
                | (src[offset + 3] & 0xFF) << 24;
    }

    public static short[] bytesToShorts(byte[] src) {
        // An odd trailing byte is dropped; {0x01, 0x02} yields 0x0201, which is 513.
        short[] shorts = new short[src.length >> 1];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((src[i << 1] & 0xff) | ((src[(i << 1) + 1] & 0xff) << 8));
        }
        return shorts;
    }

    public static byte[] concat(byte[]... bufs) {
        // Null entries are skipped, and no arguments or only nulls give null. A single non-null
        // array comes back as that same array, uncopied.
        byte[] result = null;
        if (bufs != null) {
            for (byte[] buf : bufs) {
                result = concat(result, buf);
            }
        }
        return result;
    }

    private static byte[] concat(byte[] head, byte[] buf) {
        if (head == null && buf == null) {
            return null;
        } else if (head == null) {
            return buf;
        } else if (buf == null) {
            return head;
        } else {
            byte[] result = new byte[head.length + buf.length];
            System.arraycopy(head, 0, result, 0, head.length);
            System.arraycopy(buf, 0, result, head.length, buf.length);
            return result;
        }
    }
}
