/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer carries.
 * Only the members that SendDataJob and RequestSynCfgJob use; the work is handed on to Apache
 * httpclient 4.5, built with the JVM's system properties so that http.proxyHost/http.proxyPort
 * apply (that is how the statistics hosts are pointed at the stand-in statistics server).
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;

public final class AndroidHttpClient {
	private final CloseableHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		// Plain HTTP only: the Robolectric sandbox loads org.apache.http classes that android-all
		// also has (AllowAllHostnameVerifier without INSTANCE) from android-all, so the builder's
		// default SSL socket factory cannot be initialised there.
		delegate = HttpClientBuilder.create().useSystemProperties().setUserAgent(userAgent)
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
