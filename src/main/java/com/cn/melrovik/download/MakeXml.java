/*
 * Builds the XML request bodies for the four request kinds. Each is a Message element whose value
 * names the action, whose extra holds key and value string pairs, and whose command carries the
 * kind number 1 to 4. The image and video requests list the base names of the finished files in
 * the matching local folder under external storage.
 */
package com.cn.melrovik.download;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cn.melrovik.common.ContextUtil;
import com.cn.melrovik.tool.CompratorByLastModified;

import java.io.File;
import java.util.Arrays;

public class MakeXml {
	/**
	 * The ContextUtil singleton serves as the app Context for the package lookups below.
	 */
	ContextUtil context = ContextUtil.getInstance();
	public String getXml_update(){
		String version_code=null;
		String version_name=null;
		try {
			// 用这个方法得到context,再得到包名,再得到版本号和名称
		    PackageManager pm = context.getApplicationContext().getPackageManager();
		    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
		    // version_name holds the app label and version_code holds the versionName string; they
		    // are sent as the apkName and code entries. If the lookup fails, both stay null and
		    // are appended as the text null.
		    version_name = (String) pm.getApplicationLabel(ai);
		    version_code = context.getPackageManager().getPackageInfo( 
					context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		    
		    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		StringBuffer sb_update = new StringBuffer();
		sb_update.append("<com.insure.system.util.Message><value class=\"string\">getApks</value><extra><entry>");
		sb_update.append("<string>code</string>");
		sb_update.append("<string>"+version_code+"</string>");
		sb_update.append("</entry><entry>");
		sb_update.append("<string>apkName</string>");
		sb_update.append("<string>"+version_name+"</string>");
		sb_update.append("</entry></extra><command>4</command></com.insure.system.util.Message>");
	
		return sb_update.toString();
	}
	public String getXml_time(){
		StringBuffer sb_time = new StringBuffer();
		sb_time.append("<com.insure.system.util.Message><value class=\"string\">getTime</value><command>3</command></com.insure.system.util.Message>");
		return sb_time.toString();
	}
	public String getXml_image() {
		StringBuffer sb_image = new StringBuffer();
		String name = getName("图片");
		sb_image.append("<com.insure.system.util.Message><value class=\"string\">getImageList</value><extra><entry>");
		sb_image.append("<string>imageName</string>");
		if ("".equals(name)) {
			sb_image.append("<string></string>");
		} else {
			sb_image.append("<string>" + name + "</string>");
		}
		sb_image.append("</entry></extra><command>2</command></com.insure.system.util.Message>");
		return sb_image.toString();
	}

	public String getXml_video() {
		StringBuffer sb_video = new StringBuffer();
		String name = getName("视频");
		sb_video.append("<com.insure.system.util.Message><value class=\"string\">getVideoList</value><extra><entry>");
		sb_video.append("<string>videoName</string>");
		
		if ("".equals(name)) {
			sb_video.append("<string></string>");
		} else {
			sb_video.append("<string>" + name + "</string>");
		}
		
		sb_video
				.append("</entry></extra><command>1</command></com.insure.system.util.Message>");
		return sb_video.toString();
	}

	private String getName(String fileName) {
		StringBuffer sb_name = new StringBuffer();
		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/零售演示/"
				+fileName);
		if (!folder.exists()) {
			return "";
		}
		File[] fl = folder.listFiles();
		if (fl.length == 0) {
			return "";
		}
		// The file order follows CompratorByLastModified.
		Arrays.sort(fl, new CompratorByLastModified());
		for (int i = 0; i < fl.length; i++) {
			File e = fl[i];
			if (e.isFile()) {
				String[] arr = e.getName().split("\\.");
				// Skips .temp files, which DownLoad writes while a download is unfinished. Each
				// file name is expected to contain a dot.
				if (!"temp".equals(arr[1])) {
					// & is escaped first so that the &lt; and &gt; added next are not escaped
					// again. For example, a&b.jpg contributes a&amp;b.
					sb_name.append(arr[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append(",");
				}

			}
		}
		// Drops the trailing comma left by the loop.
		if (sb_name.length() != 0) {
			String name = sb_name.delete(sb_name.length() - 1,
					sb_name.length()).toString();

			return name;
		} else {
			return "";
		}
	}

}
