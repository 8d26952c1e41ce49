/*
 * Serializable holder of a video list: videoInfos keeps one VideoInfo per video and pathList keeps
 * path strings, both starting empty rather than null.
 */
package com.cn.melrovik.video;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频资源
 * 
 */
public class VideoData implements Serializable {

	/**
	 * A fixed id keeps serialized forms readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = -981821983961808044L;

	public ArrayList<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
	public ArrayList<String> pathList = new ArrayList<String>();

	/**
	 * @describe VideoInfo是VideoData的内部类，每个VideoInfo实例对应一个视频
	 */

	public static class VideoInfo implements Serializable {

		private static final long serialVersionUID = 1317502338374272133L;

		/** 视频ID */
		public long id;
		/** 视频的文件名称 */
		private String title;

		/** 视频的文件路径 */
		private String filePath;

		/**
		 * 视频是否被选中
		 */
		public boolean isExit;

		/** 文件是否被删除 */
		public boolean remove;

		public String getTitle() {
			// Callers never get null here; an unset title reads as "未知".
			return title == null ? "未知" : title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

	}
}
