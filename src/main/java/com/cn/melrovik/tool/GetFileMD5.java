/*
 * Computes a file's MD5 by streaming it through an 8 KB buffer, closing the stream even when
 * reading fails.
 */
package com.cn.melrovik.tool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class GetFileMD5 {

	/**
	 * 文件的MD5（十六进制小写）
	 */
	public static String md5sum(String path) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int num;
			while ((num = in.read(buf)) > 0) {
				md5.update(buf, 0, num);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest()) {
			// %02x keeps leading zeros, so the result is always 32 hex characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
