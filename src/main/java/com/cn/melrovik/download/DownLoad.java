/*
 * Downloads the file named by a DownLoadEntity URL into a subfolder of external storage. The
 * folder depends on the entity's command: "1" gets one folder and anything else the other. xiazai
 * checks connectivity and then uses the HTTP path, which resumes with a Range request, while
 * loadFile fetches over FTP from a resume offset. Both paths write into name.temp and rename it to
 * the final name when the transfer ends, the FTP path through MyTransferListener. Per-download
 * state lives in fields that each call rewrites, and the listener reads them at completion.
 */
package com.cn.melrovik.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.tool.Tools;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DownLoad {

	private String SDPATH;
	private long length = 0;

	private String[] arr = null;
	private String type = "";
	private String fileName = null;
	private String[] arr_filename =null;
	private String file_temp;
	private String file_new;
	private String format_file= null;

	private String commond;
	private BaseActivity activity;
	private long tmpLength;
	private String downUrl;
	/**
	 * The context argument is not stored; only the activity is kept.
	 */
	public DownLoad(Context context, BaseActivity activity) {
		super();
		
		this.activity = activity;
	}

	public boolean xiazai(DownLoadEntity entity) throws UnsupportedEncodingException {
		if(Tools.isConnected()){
			return loadFileHttp(entity);
        }else {
			return false;
	    }
	}
	
	
	public boolean loadFileHttp(DownLoadEntity entity) throws UnsupportedEncodingException {
		if (entity.getUrl() != null && !"".equals(entity.getUrl())) {
			arr = entity.getUrl().split("/");
			//解决URL中有中文时无法建立连接的问题。
			String filesdoc=arr[7];
			String filesdoc_encode = URLEncoder.encode(filesdoc,"UTF-8");
			downUrl=arr[0]+"//"+arr[2]+"/"+arr[3]+"/"+arr[4]+"/"+arr[5]+"/"+arr[6]+"/"+filesdoc_encode;
			// Expects one dot in the name: clip.mp4 gives the temp name clip.temp and the final
			// name clip.mp4.
			arr_filename = arr[7].split("\\.");
			fileName = arr_filename[0];
			file_temp=fileName+".temp";
			format_file=arr_filename[1];
			file_new=fileName+"."+format_file;
			commond = entity.getCommand();
			if (commond != null) {
				if (commond.equals("1")) {
					SDPATH=Environment.getExternalStorageDirectory() + java.io.File.separator + "零售演示" + java.io.File.separator + "视频" + java.io.File.separator;
				} else {
					SDPATH=Environment.getExternalStorageDirectory() + java.io.File.separator + "零售演示" + java.io.File.separator + "图片" + java.io.File.separator;
				}
			}
			File folder = new File(SDPATH);
			File rec =null;
			long  preLen;
			// A freshly created folder starts at offset 0. Otherwise the existing temp file's
			// length becomes the resume offset, and File.length gives 0 when no temp file exists.
			if (!folder.exists()) {
				folder.mkdirs();
				rec=new File(SDPATH, file_temp);
				preLen = 0;
			}else {
				rec= new File(SDPATH, file_temp);
				 preLen= rec.length();
			}
			
			try {
				URL myURL = new URL(downUrl);
				HttpURLConnection conn = (HttpURLConnection) myURL
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Range", "bytes=" + preLen + "-");
				conn.setConnectTimeout(10 * 1000);//网络超时10
				// A 206 reply means the server honoured the Range header. Any code other than 206
				// or 200 disconnects and falls through to return false.
				if(conn.getResponseCode()==HttpURLConnection.HTTP_PARTIAL||conn.getResponseCode()==HttpURLConnection.HTTP_OK){
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
						preLen = 0;// the server ignored the Range and sends the whole file
					}
					tmpLength=conn.getContentLength();
					InputStream is = conn.getInputStream();
					if (is == null) {
						throw new RuntimeException("stream is null");
					}
					RandomAccessFile fos = new RandomAccessFile(rec, "rw");
					// setLength cuts the temp file to the resume offset before seeking there.
					// After a 200 reply, a 5000-byte leftover is cut to 0 and rewritten; after a
					// 206 reply, the new bytes continue at 5000.
					fos.setLength(preLen);
					fos.seek(preLen);
					// 把数据存入文件中
					byte[] buf = new byte[1024];
					int numread;
					while ((numread = is.read(buf)) > 0) {  
						fos.write(buf, 0, numread);
					}
					fos.close();
					is.close();
					File temFile=new File(SDPATH,file_temp);
					temFile.renameTo(new File(SDPATH,file_new));
					return true;
				}else {
					conn.disconnect();
				}
			
			} catch (Exception e) {
				// Any exception returns false and leaves the partial temp file in place, so its
				// length becomes the resume offset on the next call.
				return false;
			}

		}
		return false;
	}
	public boolean loadFile( String connect, String charset, String loginuser, String loginpw,
			DownLoadEntity entity) {
		boolean flag = false;
		if (entity.getUrl() != null && !"".equals(entity.getUrl())) {
			// Here the URL is a remote directory and a file name joined by //. For example,
			// "videos//clip.mp4" gives the directory videos and the remote file clip.mp4, which is
			// also the final local name.
			arr = entity.getUrl().split("//");
			type = arr[0];
			//获取视频或图片名称
			arr_filename = arr[1].split("\\.");
			fileName = arr_filename[0];
			file_temp=fileName+".temp";
			format_file=arr_filename[1];
			file_new=fileName+"."+format_file;
			commond = entity.getCommand();
			if (commond != null) {
				if (commond.equals("1")) {
					SDPATH=Environment.getExternalStorageDirectory() + java.io.File.separator + "零售演示" + java.io.File.separator + "视频" + java.io.File.separator;
				} else {
					SDPATH=Environment.getExternalStorageDirectory() + java.io.File.separator + "零售演示" + java.io.File.separator + "图片" + java.io.File.separator;
				}
			}
		}
		try {
			
			FTPClient ftp = new FTPClient();
		 	ftp.connect(connect, 21); // 连接FTP服务器
			ftp.login(loginuser, loginpw); // 登录
			ftp.setCharset(charset);
			FTPFile[] list;
			// Listing the root only logs the entry names, and a failed listing is ignored so the
			// download still goes ahead.
			try {
				list = ftp.list();
				for (FTPFile item : list) {
					Log.d("H3c", item.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ftp.changeDirectory(type);
			File folder = new File(SDPATH);
			File rec =null;
			if (!folder.exists()) {
				folder.mkdirs();
				 rec=new File(SDPATH, file_temp);
				length = 0;
			}else {
				 rec= new File(SDPATH, file_temp);
				 length= (int) rec.length();
			}
			if (activity != null) {
				System.out.println("down++++++++++++++++++++++++++++++++++++");
			}
			// Resumes from the temp file's length. The listener renames the temp file once the
			// transfer completes.
			ftp.download(file_new, rec, length, new MyTransferListener());
			ftp.disconnect(true);
			flag = true;
		} catch (Exception e) {
			Log.i("e", e.toString());
			flag = false;
		}
		return flag;
	}
	
	
	/**
	 * percent is measured against the fixed fileSize of 10 MiB, so 5 MiB transferred gives 50.
	 */
	public class MyTransferListener implements FTPDataTransferListener {
		int i = 1;
		// 用来实现每一秒更新一次显示的数据
		long startTime = System.currentTimeMillis();
		long firstTime = startTime;
		long secondTime = 0;
		long firstSize = 0;
		long secondSize = 0;
		// 文件的大小，为了测试，暂时写死。
		long fileSize = 1024 * 1024 * 10;
		long downSize =0;
		// 显示速度
		double speed = 0;
		long percent = 0;

		// 实现接口的功能
		@Override
		public void started() {
		}
		@Override
		public void transferred(int length) {
			downSize += length;
			percent = (long) (downSize * 100 / (fileSize * 1.0));
			secondTime = System.currentTimeMillis();
			// Once more than a second has passed since the last sample, speed becomes the KiB
			// received since that sample and the sample point moves forward; i counts the samples
			// taken.
			if (secondTime - firstTime > 1000) {
				speed = (downSize - firstSize) / 1024.0;
				firstTime = secondTime;
				firstSize = downSize;
				i++;
			}
		}
		@Override
		public void completed() {
			File temFile=new File(SDPATH,file_temp);
			temFile.renameTo(new File(SDPATH,file_new));
		}

		@Override
		public void aborted() {
		}

		@Override
		public void failed() {
		}
	}
}
