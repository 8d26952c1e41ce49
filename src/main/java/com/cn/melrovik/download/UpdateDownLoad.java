/*
 * Downloads a file over HTTP on a background thread into a fixed folder on external storage, then
 * opens the Android package installer on it. The constructor derives the request URL and local
 * file name. download() posts message 0 and then runs loadFileHttp, which posts 1 on success or 2
 * on failure. mHandler turns 0 into a progress dialog, 1 into dismissal plus installation, and 2
 * into dismissal plus a toast. The FTP path through loadFile and MyTransferListener reports with
 * the same codes 1 and 2.
 */
package com.cn.melrovik.download;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 下载
 * 
 */
public class UpdateDownLoad {
	/** 手机存储路径 */
	private String SDPATH = Environment.getExternalStorageDirectory() + File.separator
			+ "零售演示" + File.separator + "application" + File.separator;
	/** 下载进度 */
	ProgressDialog pd = null;
	private Context context = null;
	/** 文件名 */
	private String fileName = null;
	/**
	 * Remote directory that loadFile changes into before downloading; stays empty unless set
	 * elsewhere.
	 */
	private String type = "";
	private String downUrl;
	private String[] arr = null;
	/** 下载实体 */
	private DownLoadEntity myEntity;
	/** SharedPreferences */
	private SharedPreferences preference_apk;

	public UpdateDownLoad(DownLoadEntity down, Context context) {
		this.context = context;
		if (down.getUrl() != null && !"".equals(down.getUrl())) {
			arr = down.getUrl().split("//");
			try {
				// Only the file name is URL-encoded; scheme and host are joined back unchanged.
				String filesdoc_encode = URLEncoder.encode(arr[2], "UTF-8");
				downUrl = arr[0] + "//" + arr[1] + "/" + filesdoc_encode;
				fileName = arr[2];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载
	 */
	public void download() {
		// The Handler has no explicit Looper, so it is bound to the thread that built this object.
		// Message 0 is queued before the transfer starts, so the dialog exists by the time code 1
		// or 2 is handled.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);

				loadFileHttp();
			}
		}).start();
	}

	/**
	 * 下载（HTTP）
	 */
	private void loadFileHttp() {
		File file = new File(this.SDPATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		File localFile = new File(this.SDPATH + fileName);
		try {
			URL myURL = new URL(downUrl);
			HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			// 设置通用的请求属性
			conn.setRequestProperty("Charset", "UTF-8");

			// Both 200 and 206 count as success; any other status reports failure through code 2.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL || conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 连接成功
				InputStream is = conn.getInputStream();
				if (is == null) {
					throw new RuntimeException("stream is null");
				}
				RandomAccessFile fos = new RandomAccessFile(localFile, "rw");
				// Truncates an older copy first, so a 5 MB leftover overwritten by a 3 MB download
				// keeps no stale trailing 2 MB.
				fos.setLength(0);
				byte buf[] = new byte[1024];
				int numread;
				// Copies in 1024-byte chunks until read returns end of stream.
				while ((numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
				}
				fos.close();
				is.close();

				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);

			} else {

				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		} catch (Exception e) {
			// Any exception, including a malformed or null downUrl or a timeout after 10 s, is
			// reported as failure code 2.
			Message message = new Message();
			message.what = 2;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 下载 FTP
	 * 
	 * @param connect
	 *            ftp域名
	 * @param charset
	 *            ftp编码
	 * @param loginuser
	 *            用户名
	 * @param loginpw
	 *            密码
	 */
	@SuppressWarnings({ "deprecation", "static-access" })
	private void loadFile(String connect, String charset, String loginuser,
			String loginpw) {
		// Connects on port 21, logs in, sets the control charset, then moves into the type
		// directory. The file is saved to the same local path as the HTTP path. Completion and
		// failure are reported through MyTransferListener.
		try {
			FTPClient ftp = new FTPClient();
			ftp.connect(connect, 21);
			ftp.login(loginuser, loginpw);
			ftp.setCharset(charset);
			ftp.changeDirectory(type); // 定位到下载文件路径

			File file = new File(SDPATH);
			if (!file.exists()) {
				file.mkdirs();
			}

			File localFile = new File(this.SDPATH + fileName);
			ftp.download(fileName, localFile, new MyTransferListener());
			ftp.disconnect(true);

		} catch (Exception e) {
			e.printStackTrace();

			Message message = new Message();
			message.what = 2;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Runs on the Handler's thread. Codes 1 and 2 use the pd created by an earlier code 0.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 让ProgressDialog显示
				pd = new ProgressDialog(context);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.setMessage("正在下载,请稍后......");
				pd.show();
				break;
			case 1:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				preference_apk = context.getSharedPreferences("apk",
						context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = preference_apk.edit();
				editor.commit();

				// The installer is pointed at the same path loadFileHttp wrote to.
				installApp(SDPATH + fileName);
				break;
			case 2:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(context, "下载失败,请重新尝试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Counts bytes as ftp4j reports chunks and posts code 1 on completion or 2 on failure; aborted
	 * posts nothing. Percent is measured against a fixed 10 MB, so 5 MB received gives 50, and
	 * more than 10 MB exceeds 100.
	 */
	public class MyTransferListener implements FTPDataTransferListener {
		int i = 1;
		long startTime = System.currentTimeMillis(); // 开始时间
		long firstTime = startTime;
		long secondTime = 0;
		long firstSize = 0; // 第一次下载大小
		long secondSize = 0; // 第二次下载大小
		long fileSize = 10 * 1024 * 1024;
		long downSize = 0;

		// 下载平均速度
		double speed = 0;

		long percent = 0;

		public void started() {

		}

		public void transferred(int length) {

			downSize += length;
			// 百分比
			percent = (long) (downSize * 100 / (fileSize * 1.0));

			secondTime = System.currentTimeMillis();

			// Roughly every second a new window starts at the current byte count. Because speed is
			// recomputed afterwards from firstSize, it holds KB received since the window began:
			// firstSize 2048 and downSize 4096 give 2.0.
			if (secondTime - firstTime > 1000) {
				speed = ((double) (downSize - firstSize)) / 1024;
				firstTime = secondTime;
				firstSize = downSize;
				i++;
			}
			speed = ((double) (downSize - firstSize)) / 1024;

		}

		public void completed() {

			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		}

		public void aborted() {

		}

		public void failed() {
			Message message = new Message();
			message.what = 2;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 安装应用
	 * 
	 * @param app_filepath
	 */
	private void installApp(String app_filepath) {
		// Opens the downloaded file through ACTION_VIEW with the APK MIME type, so the system
		// package installer handles it.
		File apkPath = new File(app_filepath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkPath),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
