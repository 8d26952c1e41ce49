/*
 * RC4 with a fixed built-in key. Each call rebuilds the 256-entry state through the key schedule,
 * then XORs every data byte with the next keystream byte into a new array of the same length. The
 * input array is left unchanged.
 */
package com.zaltavia.statistics.util;

/**
 * RC4 stream cipher. Encoding and decoding are the same operation.
 */
public class GioneeRC4 {

    private static final byte[] KEY = "ZaltaVia#Stats@RC4".getBytes();

    public static byte[] code(byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & 0xff keeps j in 0..255 and reads key bytes as unsigned.
            j = (j + s[i] + (KEY[i % KEY.length] & 0xff)) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }
        byte[] result = new byte[data.length];
        int i = 0;
        j = 0;
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            result[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return result;
    }
}
