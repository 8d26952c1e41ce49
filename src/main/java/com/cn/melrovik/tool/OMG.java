/*
 * Holds preference keys, the timeout choices and one shared SharedPreferences handle opened in
 * multi-process mode. getSharedPreferences creates the handle only on first use, while init always
 * replaces it.
 */
package com.cn.melrovik.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class OMG {
	public static final String ISSTARTSERVICE = "ISSTARTSERVICE";
	public static final String OUTTIME = "OUTTIME";
	public static final String PREFERENCES = "PREFERENCES_JL_GX";
	/**
	 * times and time are parallel arrays: entry i of times is the delay in milliseconds for label
	 * i, so index 2 pairs 60000 with 1分钟.
	 */
	public static final int[] times = {10000,30000,60000,600000,1800000};
	public static final String[] time = {"10秒","30秒","1分钟","10分钟","30分钟"};
	private static SharedPreferences mSharedPreferences = null;
	
	public static SharedPreferences getSharedPreferences(Context context){
		if(mSharedPreferences==null){
			mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS);
		}
		return mSharedPreferences;
	}
	
	public static void init(Context context){
		mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS);
		
	}
}
