/*
 * Base64-encodes a string's bytes in the platform default charset, with no line breaks.
 */
package com.zaltavia.statistics.util;

public class Base64 {

    public static String encode(String text) {
        return android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
    }
}
