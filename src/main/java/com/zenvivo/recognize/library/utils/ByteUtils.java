/*
 * Converts between ints, 16-bit samples and little-endian byte arrays, and joins byte arrays.
 */
package com.zenvivo.recognize.library.utils;

/**
 * 字节工具类
 */
public class ByteUtils {

    /**
     * 将int转为长度为4的byte数组
     */
    public static byte[] intToBytes(int length) {
        byte[] bytes = new byte[4];
        // The order is little-endian: the lowest byte goes to index 0, so 0x01020304 becomes
        // {0x04, 0x03, 0x02, 0x01}.
        bytes[3] = (byte) ((length >> 24) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[0] = (byte) (length & 0xFF);
        return bytes;
    }

    /**
     * 由byte[4]转int
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        // Reads four bytes starting at offset, so offset + 3 must be inside the array. Masking
        // with 0xFF stops sign extension, and {0x04, 0x03, 0x02, 0x01} at offset 0 gives back
        // 0x01020304.
        int b0 = bytes[offset] & 0xFF;
        int b1 = bytes[offset + 1] & 0xFF;
        int b2 = bytes[offset + 2] & 0xFF;
        int b3 = bytes[offset + 3] & 0xFF;
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    /**
     * Convert byte[] to short
     *
     * @param bytes 转换的数组
     */
    public static short[] bytesToShorts(byte[] bytes) {
        // Each short takes two bytes, low byte first, so {0x34, 0x12} gives 0x1234; an odd
        // trailing byte is ignored.
        short[] shorts = new short[bytes.length >> 1];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] & 0xFF) << 8);
        }
        return shorts;
    }

    public static byte[] concat(byte[]... array) {
        byte[] result = null;
        // Folds the arrays left to right and skips null entries. If all entries are null or none
        // are passed, the result is null.
        if (null != array) {
            for (byte[] byteArray : array) {
                result = concatByteArray(result, byteArray);
            }
        }
        return result;
    }

    /**
     * 数组连接
     *
     * @param a 位置第一的的数组
     * @param b 位置第二的数组
     * @return 合并后新的数组
     */
    private static byte[] concatByteArray(byte[] a, byte[] b) {
        byte[] result;
        if (a == null && b == null) {
            result = null;
        } else if (a == null) {
            // When only one side is present, that same array is returned, not a copy.
            result = b;
        } else if (b == null) {
            result = a;
        } else {
            result = new byte[a.length + b.length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length); // 从第(a.length)个字节之后开始复制b的元素
        }
        return result;
    }
}
