package com.cn.melrovik.download;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts MakeXml's message for a command to the content server named by the manifest meta-data
 * CONTENT_SERVER_URL: 1 video list, 2 image list, 3 sync time, 4 app update.
 */
public class NetTool {
	private static final int TIMEOUT = 10 * 1000;
	private Context context;

	public NetTool(Context context) {
		this.context = context;
	}

	/**
	 * The reply's stream, or null when the server cannot be reached or does not answer 200.
	 */
	public InputStream getMap(int command) {
		MakeXml makeXml = new MakeXml();
		String xml = null;
		switch (command) {
		case 1:
			xml = makeXml.getXml_video();
			break;
		case 2:
			xml = makeXml.getXml_image();
			break;
		case 3:
			xml = makeXml.getXml_time();
			break;
		case 4:
			xml = makeXml.getXml_update();
			break;
		}
		try {
			String serverUrl = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("CONTENT_SERVER_URL");
			byte[] body = xml.getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
