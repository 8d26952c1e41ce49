/*
 * Plain data holder with one String field per attribute of a catalogue entry and a getter and
 * setter for each, except date, which can only be set. Nothing is validated or converted, so size
 * and the apks fields stay as the text they were given.
 */
package com.cn.melrovik.download;

/**
 * One catalogue entry (video, image or apk) as the content server lists it.
 */
public class DownLoadEntity {
	private String command;
	private String flag;
	private String id;
	private String name;
	private String size;
	private String url;
	private String date;
	private String MD5;
	private String apks_des;
	private String apks_code;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The date has no getter; its value is read back only through toString.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}

	public String getApks_des() {
		return apks_des;
	}

	public void setApks_des(String apks_des) {
		this.apks_des = apks_des;
	}

	public String getApks_code() {
		return apks_code;
	}

	public void setApks_code(String apks_code) {
		this.apks_code = apks_code;
	}

	@Override
	public String toString() {
		// Prints all ten fields in declaration order; a field never set appears as null.
		return "DownLoadEntity [command=" + command + ", flag=" + flag + ", id=" + id
				+ ", name=" + name + ", size=" + size + ", url=" + url + ", date=" + date
				+ ", MD5=" + MD5 + ", apks_des=" + apks_des + ", apks_code=" + apks_code + "]";
	}
}
