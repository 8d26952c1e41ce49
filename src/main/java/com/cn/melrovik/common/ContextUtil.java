package com.cn.melrovik.common;

import android.app.Application;

/**
 * The application; holds itself once created so that code without a context can reach one.
 */
public class ContextUtil extends Application {

	private static ContextUtil instance;

	public static ContextUtil getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
