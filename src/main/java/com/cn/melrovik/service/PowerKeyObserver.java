/*
 * Wraps a runtime broadcast receiver for the screen-off action: startListen registers it on the
 * given context, stopListen unregisters it, and the inner receiver hands each screen-off broadcast
 * to whatever listener is set at that moment.
 */
package com.cn.melrovik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the power key has turned the screen off.
 */
public class PowerKeyObserver {
	private Context mContext;
	private IntentFilter mIntentFilter;
	private OnPowerKeyListener mOnPowerKeyListener;
	private PowerKeyBroadcastReceiver mPowerKeyBroadcastReceiver;

	public PowerKeyObserver(Context context) {
		this.mContext = context;
	}

	public void setPowerKeyListener(OnPowerKeyListener powerKeyListener) {
		mOnPowerKeyListener = powerKeyListener;
	}

	public void startListen() {
		mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		mPowerKeyBroadcastReceiver = new PowerKeyBroadcastReceiver();
		// The screen-off broadcast reaches only receivers registered in code like this, not ones
		// declared in the manifest.
		mContext.registerReceiver(mPowerKeyBroadcastReceiver, mIntentFilter);
	}

	public void stopListen() {
		if (mPowerKeyBroadcastReceiver != null) {
			mContext.unregisterReceiver(mPowerKeyBroadcastReceiver);
		}
	}

	private class PowerKeyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener is read at each broadcast, so it can be set or replaced after
			// startListen.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && mOnPowerKeyListener != null) {
				mOnPowerKeyListener.onPowerKeyPressed();
			}
		}
	}

	public interface OnPowerKeyListener {
		public void onPowerKeyPressed();
	}
}
