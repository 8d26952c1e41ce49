/*
 * Shows the About screen: it sizes the back button from the screen metrics prepared in the base
 * class, scales the text to the screen height and displays the installed version name. The
 * on-screen back button and the hardware Back key both close the screen with the same
 * left-to-right animation.
 */
package com.cn.melrovik;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private Button backbt;
	private TextView text_video;

	private TextView verTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		backbt = (Button) findViewById(R.id.backbt);
		backbt.setOnClickListener(this);
		text_video = (TextView) findViewById(R.id.text_video);
		text_video.setTextSize(getTextSize());
		// dm is only set in super.onCreate, so this must run after it; e.g. a 1080x1920 screen
		// gives a button 63 px wide and 76 px high after integer division.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(dm.widthPixels / 17, dm.heightPixels / 25);
		parms.setMargins(15, 1, 0, 0);
		backbt.setLayoutParams(parms);

		verTV = (TextView) findViewById(R.id.verTV);
		// If the package lookup throws, the error is only logged and the label keeps its text from
		// the layout.
		try {
			verTV.setText("【版本号】：V " + getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty; it is declared only to satisfy the abstract hook in the base class.
	 */
	@Override
	public void refresh(Object... param) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbt:
			finish();
			overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default Back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名，0表示不请求额外信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}
}
