/*
 * Gzip-compresses a byte array in memory and decompresses gzip bytes back. Both methods close
 * their streams in finally blocks.
 */
package com.zaltavia.statistics.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UnGZIP {

    /**
     * Returns null if compressing fails.
     */
    public static byte[] compressToByte(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // finish writes the gzip trailer, and without it toByteArray would return an
            // incomplete stream.
            gzip.finish();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is printed and then reported to the caller only as a null result.
            return null;
        } finally {
            Utils.closeIOStream(gzip, out);
        }
    }

    /**
     * Unlike compressToByte, this lets errors such as input that is not gzip reach the caller as
     * IOException.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream gzip = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[1024];
            int n;
            // Reads at most 1024 bytes at a time until read returns -1 at the end of the stream.
            while ((n = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            Utils.closeIOStream(gzip, out);
        }
    }
}
