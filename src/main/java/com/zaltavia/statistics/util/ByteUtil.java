package com.zaltavia.statistics.util;

/**
 * Big-endian conversions between numbers and bytes.
 */
public class ByteUtil {

    public static byte[] longToByte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * The lowest length bytes of value, most significant first.
     */
    public static byte[] intToByte(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Reads 1, 2 or 4 bytes, most significant first. 1 and 2 bytes are read as unsigned.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
