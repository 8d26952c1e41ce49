/*
 * Orders files by last-modified time, oldest first; testing the sign of the long difference avoids
 * overflowing an int cast.
 */
package com.cn.melrovik.tool;

import java.io.File;
import java.util.Comparator;

/**
 * 按最后修改时间排序，早的在前
 */
public class CompratorByLastModified implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		long diff = f1.lastModified() - f2.lastModified();
		if (diff > 0) {
			return 1;
		} else if (diff < 0) {
			return -1;
		}
		return 0;
	}
}
