/*
 * Fetches a server reply for one of four request kinds through NetTool, parses it with Xml4Map
 * into a map, and either returns the parsed rows or saves them to SharedPreferences. Kinds 1 and 2
 * return DownLoadEntity lists, kind 3 saves the sync interval and kind 4 saves the first APK
 * record. Each path checks the reply with getSuccess before reading its list rows. The in, hashMap
 * and list_entity fields are overwritten on every call, so one instance should not serve
 * concurrent requests.
 */
package com.cn.melrovik.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cn.melrovik.tool.Xml4Map;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AsyncTasker {

	private Xml4Map mapXml = new Xml4Map();
	private Context mContext;
	private InputStream in = null;
	private HashMap<String, Object> hashMap = null;
	/**
	 * Each getEntity call reassigns this to a fresh list, so lists already handed out by getVideo
	 * or getImage are not affected by later calls or by the clear in getUpdate.
	 */
	private ArrayList<Object> list_entity = new ArrayList<Object>();
	private SharedPreferences preference_apk;
	private SharedPreferences preference_time;
	private NetTool netTool;
	public AsyncTasker(Context context) {
		this.mContext= context;
		netTool=new NetTool(context);
	}

	/**
	 * Returns null for types 3 and 4 and for any unknown type; only types 1 and 2 can yield a
	 * list.
	 */
	public ArrayList<Object> function(int type) {
		ArrayList<Object> list = null;
		if (type == 1) {

			list = getVideo();
		} else if (type == 2) {
			list = getImage();
		}
		else if (type==3) {
			getTime();
		}
		else if (type==4) {
			getUpdate();
		}
		
		return list;
	}

	public void getUpdate(){
		in = netTool.getMap(4);
		if (in != null) {
			hashMap = mapXml.readXML(in, "utf-8");
			Log.i("tag",hashMap.toString());
			if (getSuccess(hashMap)) {
				list_entity = getEntity(hashMap, 4);
				if (list_entity != null && list_entity.size() != 0) {
					// MODE_MULTI_PROCESS lets other processes that read the apk preferences see
					// these values. Only the first parsed record is saved, and any further rows
					// are ignored.
					preference_apk = mContext.getSharedPreferences("apk",Context.MODE_MULTI_PROCESS);
					DownLoadEntity mEntity = (DownLoadEntity) list_entity.get(0);
					SharedPreferences.Editor  editor = preference_apk.edit();
					editor.putString("url", mEntity.getUrl());
					editor.putString("fileName", mEntity.getName());
					editor.putString("apks_des", mEntity.getApks_des());
					editor.putString("flag", mEntity.getFlag());
					editor.putString("size", mEntity.getSize());
					editor.putString("id", mEntity.getId());
					editor.putString("apk_code", mEntity.getApks_code());
					editor.commit();
					list_entity.clear();
				}
			}
		}
	}
	public void getTime(){
		in = netTool.getMap(3);
		if (in != null) {
			hashMap = mapXml.readXML(in, "utf-8");
			Log.i("tag",hashMap.toString());
			if (getSuccess(hashMap)) {
				String timer_interval=getTime(hashMap);
				preference_time= mContext.getSharedPreferences("time", Context.MODE_MULTI_PROCESS);  
				SharedPreferences.Editor editor = preference_time.edit();  
				// A missing or empty SYNC_TIME leaves the stored value untouched. A value of "30"
				// is saved as the int 30 under key time, and a non-numeric value makes parseInt
				// throw.
				if(timer_interval!=null&&!timer_interval.equals("")){
					editor.putInt("time", Integer.parseInt(timer_interval));
					editor.commit();
				}
				}
			}
		}
	

	/**
	 * getEntity never returns null, so a successful reply without rows yields an empty list. Null
	 * comes only from a missing stream or an unsuccessful reply.
	 */
	public ArrayList<Object> getImage() {
		in = netTool.getMap(2);
		if (in != null) {
			hashMap = mapXml.readXML(in, "utf-8");
			Log.i("tag",hashMap.toString());
			if (getSuccess(hashMap)) {
				list_entity = getEntity(hashMap, 2);
				if (list_entity != null) {
					Log.i("tag===",list_entity.toString());
					return list_entity;
				}
			}
		}
		return null;
	}
	public ArrayList<Object> getVideo() {
		in = netTool.getMap(1);
		if (in != null) {
			hashMap = mapXml.readXML(in, "utf-8");
			Log.i("tag",hashMap.toString());
			if (getSuccess(hashMap)) {
				list_entity = getEntity(hashMap, 1);
				if (list_entity != null) {
					return list_entity;
				}
			}
		}

		return null;
	}

	/**
	 * The constant-first equals gives false when the value entry is missing, instead of throwing.
	 */
	private  boolean getSuccess(HashMap<String, Object> hashMap) {
		String value = (String) hashMap.get("value");
		if ("请求成功".equals(value)) {
			return true;
		}
		return false;
	}
	   @SuppressWarnings("unchecked")
	   private String getTime(HashMap<String, Object> hashMap ){
		   ArrayList<HashMap<String, String>> arraylist;
		   HashMap<String, String> map;
			arraylist = (ArrayList<HashMap<String, String>>) hashMap.get("list");
			map=arraylist.get(0);
			String timer_interval=map.get("SYNC_TIME");
			return timer_interval;
	   }
	@SuppressWarnings("unchecked")
	private ArrayList<Object> getEntity(HashMap<String, Object> hashMap, int type) {
		DownLoadEntity entity;
		ArrayList<HashMap<String, String>> arraylist;
		list_entity = new ArrayList<Object>();
		arraylist = (ArrayList<HashMap<String, String>>) hashMap.get("list");
		if (arraylist != null && arraylist.size() != 0) {
			for (int i = 0; i < arraylist.size(); i++) {
				HashMap<String, String> map = arraylist.get(i);	
				Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
				entity = new DownLoadEntity();
				while(iter.hasNext()){
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String val = entry.getValue();
					// The command is set once per entry, so a row with no entries, or any type
					// outside 1, 2 and 4, leaves it unset.
					if (type == 1) {
						entity.setCommand("1");
						if (key.equals("VIDEOS_FLAG")) {
							entity.setFlag(val);
						} else if (key.equals("VIDEOS_ID")) {
							entity.setId(val);
						} else if (key.equals("VIDEOS_NAME")) {
							entity.setName(val);
						} else if (key.equals("VIDEOS_SIZE")) {
							entity.setSize(val);
						} else if (key.equals("VIDEOS_URL")) {
							entity.setUrl(val);
						} else if (key.equals("VIDEOS_DATE")) {
							entity.setDate(val);
						} else if (key.equals("VIDEOS_MD5")) {
							entity.setMD5(val);
						}
					} else if (type == 2) {
						entity.setCommand("2");
						if (key.equals("IMAGES_FLAG")) {
							entity.setFlag(val);
						} else if (key.equals("IMAGES_ID")) {
							entity.setId(val);
						} else if (key.equals("IMAGES_NAME")) {
							entity.setName(val);
						} else if (key.equals("IMAGES_SIZE")) {
							entity.setSize(val);
						} else if (key.equals("IMAGES_URL")) {
							entity.setUrl(val);
						} else if (key.equals("IMAGES_DATE")) {
							entity.setDate(val);
						} else if (key.equals("IMAGES_MD5")) {
							entity.setMD5(val);
						}
					}else if (type == 4) {
						entity.setCommand("4");
						if (key.equals("APKS_FLAG")) {
							entity.setFlag(val);
						} else if (key.equals("APKS_ID")) {
							entity.setId(val);
						} else if (key.equals("APKS_NAME")) {
							entity.setName(val);
						} else if (key.equals("APKS_URL")) {
							entity.setUrl(val);
						} else if (key.equals("APKS_DES")) {
							entity.setApks_des(val);
						} else if (key.equals("APKS_CODE")) {
							entity.setApks_code(val);
						} else if (key.equals("APKS_MD5")) {
							entity.setMD5(val);
						}
					}
				}
				if(entity!=null&& list_entity!= null){
					list_entity.add(entity);
				}
			}
		}
		return list_entity;
	}
}
