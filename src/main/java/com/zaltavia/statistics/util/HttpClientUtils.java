/*
 * Helpers around AndroidHttpClient: one creates a client with a fixed user agent, two abort a
 * request or close a client and do nothing on null, and one checks the status.
 */
package com.zaltavia.statistics.util;

import android.net.http.AndroidHttpClient;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientUtils {

    private static final String USER_AGENT = "ZaltaVia_SDK";

    public static AndroidHttpClient getAndroidHttpClient() {
        return AndroidHttpClient.newInstance(USER_AGENT);
    }

    public static void disconnectHttpMethod(HttpUriRequest request) {
        if (request != null) {
            request.abort();
        }
    }

    public static void close(AndroidHttpClient client) {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Only 200 counts as success; 204 or any other 2xx code returns false.
     */
    public static boolean isRightHttpStatusCode(int httpStatusCode) {
        return httpStatusCode == HttpStatus.SC_OK;
    }
}
