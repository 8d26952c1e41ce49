/*
 * Stand-in for the statistics server that SendDataJob uploads to and RequestSynCfgJob fetches
 * its rules from, for the tests and the local start. The app reaches it without any change to
 * the URLs it names: run the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>, and
 * the AndroidHttpClient stand-in tunnels the requests for the statistics hosts here. The tunnel
 * leads to an HTTPS server whose key is the JVM's javax.net.ssl.keyStore (the pom makes
 * target/stats-tls.p12, whose certificate names the statistics hosts); the app's JVM trusts it
 * through javax.net.ssl.trustStore.
 *
 *   /stats/uploadData  decodes the body as DataManager.prepareData built it (RC4, then gunzip),
 *                      reads the event header's config version and record count, writes what it
 *                      received as text into the upload folder, and answers the header
 *                      "status: 900" when its own config is newer than the upload's, else 901.
 *   /stats/sysncfg     answers its config, encoded as ParseSyncCfgManager reads it.
 *
 * Settings (system properties): stats.port (8091), stats.dir (target/stats-uploads), and the
 * config: stats.cfgVersion (1), stats.wifiMin (0), stats.wifiMax (100000), stats.gprsMin (0),
 * stats.gprsMax (10000), stats.storeSize (1), stats.tableSize (5000), stats.eventCount (0),
 * stats.activity (1).
 */
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.GioneeRC4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

public class StatsServer {
	private static final int PREFIX_LENGTH = 27;
	private static final int CATEGORY_OFFSET = 17;
	private static final int CFG_VERSION_OFFSET = 18;

	private final HttpsServer server;
	private final ServerSocket tunnel;
	private final File uploadDir;
	/** ver, wifi min/max, gprs min/max, store size, table size, event count, activity switch. */
	private final int[] cfg;
	private final List<String> uploads = new ArrayList<String>();

	public StatsServer(int port, File uploadDir, int... cfg) throws IOException {
		this.uploadDir = uploadDir;
		this.cfg = cfg;
		uploadDir.mkdirs();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		try {
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server.createContext("/stats/uploadData", this::upload);
		server.createContext("/stats/sysncfg", this::syncCfg);
		server.start();
		tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptTunnels, "stats-tunnel");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The proxy's part: each CONNECT, whichever statistics host it names, leads to the HTTPS server. */
	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				new Thread(() -> openTunnel(client), "stats-tunnel-" + client.getPort()).start();
			} catch (IOException e) {
				return; // stopped
			}
		}
	}

	private void openTunnel(Socket client) {
		try (Socket app = client;
				Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = app.getInputStream();
			for (int b, last4 = 0; last4 != 0x0d0a0d0a; last4 = (last4 << 8) | b) { // the CONNECT request's head
				if ((b = in.read()) < 0) {
					return;
				}
			}
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> pipe(app, https));
			up.start();
			pipe(https, app);
			up.join();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side has closed
		}
	}

	/** The text of each upload received, oldest first. */
	public synchronized List<String> getUploads() {
		return new ArrayList<String>(uploads);
	}

	private void upload(HttpExchange exchange) throws IOException {
		// java.util.zip rather than the project's UnGZIP, whose Utils needs the Android classes
		// that the plain JVM of the start command lacks.
		byte[] data = readAll(new GZIPInputStream(new ByteArrayInputStream(
				GioneeRC4.code(readAll(exchange.getRequestBody())))));
		StringBuilder text = new StringBuilder();
		int pos = 0;
		if (data[CATEGORY_OFFSET] == 1) {
			pos = publicHeaderLength(data);
			text.append("public header: ").append(readable(data, 0, pos)).append('\n');
		}
		int uploadCfgVersion = ByteUtil.bytesToInt(slice(data, pos + CFG_VERSION_OFFSET, 1));
		int versionStart = pos + PREFIX_LENGTH + 1;
		int countStart = versionStart + (data[pos + PREFIX_LENGTH] & 0xff) + 2;
		int count = ByteUtil.bytesToInt(slice(data, countStart, 2));
		text.append("app version: ").append(new String(data, versionStart, countStart - 2 - versionStart,
				StandardCharsets.UTF_8)).append('\n');
		text.append("config version: ").append(uploadCfgVersion).append('\n');
		text.append("records: ").append(count).append('\n');
		text.append(readable(data, countStart + 2, data.length)).append('\n');
		synchronized (this) {
			uploads.add(text.toString());
			Files.write(new File(uploadDir, "upload-" + uploads.size() + ".txt").toPath(),
					text.toString().getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("stats: upload of " + count + " records, config version " + uploadCfgVersion);
		exchange.getResponseHeaders().add("status", cfg[0] > uploadCfgVersion ? "900" : "901");
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private void syncCfg(HttpExchange exchange) throws IOException {
		int[] lengths = {1, 4, 4, 4, 4, 1, 2, 2, 1};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < lengths.length; i++) {
			out.write(ByteUtil.intToByte(cfg[i], lengths[i]));
		}
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
			gzip.write(out.toByteArray());
		}
		byte[] body = GioneeRC4.code(gzipped.toByteArray());
		System.out.println("stats: config version " + cfg[0] + " sent");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** The public header: the prefix, then model, system and ROM versions, account, operators, channel, SDK, screen, type. */
	private static int publicHeaderLength(byte[] data) {
		int pos = PREFIX_LENGTH;
		for (int i = 0; i < 3; i++) {
			pos += 1 + (data[pos] & 0xff);
		}
		pos += 8 + 2 + 2;
		for (int i = 0; i < 2; i++) {
			pos += 1 + (data[pos] & 0xff);
		}
		return pos + 2 + 2 + 1;
	}

	private static byte[] slice(byte[] data, int from, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, from, part, 0, length);
		return part;
	}

	/** The bytes as text, with each byte outside printable ASCII shown as its hex value. */
	private static String readable(byte[] data, int from, int to) {
		String decoded = new String(data, from, to - from, StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		for (char c : decoded.toCharArray()) {
			if (c >= 0x20 && c != 0xfffd) {
				sb.append(c);
			} else {
				sb.append('[').append(Integer.toHexString(c)).append(']');
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	public static void main(String[] args) throws IOException {
		String[] names = {"cfgVersion", "wifiMin", "wifiMax", "gprsMin", "gprsMax", "storeSize", "tableSize",
				"eventCount", "activity"};
		int[] defaults = {1, 0, 100000, 0, 10000, 1, 5000, 0, 1};
		int[] cfg = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			cfg[i] = Integer.getInteger("stats." + names[i], defaults[i]);
		}
		int port = Integer.getInteger("stats.port", 8091);
		File dir = new File(System.getProperty("stats.dir", "target/stats-uploads"));
		new StatsServer(port, dir, cfg);
		System.out.println("statistics stand-in on 127.0.0.1:" + port + ", uploads kept in " + dir.getAbsolutePath());
	}
}
