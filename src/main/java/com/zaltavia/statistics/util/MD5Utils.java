/*
 * Hashes bytes, or a string in the platform default charset, with MD5 and writes the 16-byte
 * digest as hex.
 */
package com.zaltavia.statistics.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The MD5 digest as 32 lowercase hex digits.
     */
    public static String getMD5String(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask drops the sign bits that the shift carries in, so byte 0xa5 gives "a"
                // and then "5".
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected; it is rethrown as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public static String getMD5String(String text) {
        return getMD5String(text.getBytes());
    }
}
