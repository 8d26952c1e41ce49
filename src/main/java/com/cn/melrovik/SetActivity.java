/*
 * A settings screen that keeps a service-start flag in shared preferences, lets the user queue a
 * full background update check, and lets the user start a new-APK download. The checkbox state is
 * read from "PREFERENCES_JL_GX" in onStart and written back on every change. Tapping the timeout
 * row queues four MainService tasks and shows a progress dialog, which refresh() dismisses when
 * results arrive. The update row compares the version stored in the "apk" preferences with the
 * installed versionName and builds an UpdateDownLoad from the other stored fields; isApkUpdate()
 * applies the same test at creation to show the update icon.
 */
package com.cn.melrovik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melrovik.common.Max;
import com.cn.melrovik.download.DownLoadEntity;
import com.cn.melrovik.download.Task;
import com.cn.melrovik.download.TaskType;
import com.cn.melrovik.download.UpdateDownLoad;
import com.cn.melrovik.service.MainService;

public class SetActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Used only in onCreate, to size the row icons relative to the screen width.
	 */
	private Max max;
	private ImageView screen;
	private ImageView content;
	private Button backbt;
	private CheckBox checkbox;
	private SharedPreferences mSharedPreferences;
	/**
	 * Re-fetched before each read; it holds apk_code plus the download fields url, fileName,
	 * apks_des, flag, size and id.
	 */
	private SharedPreferences preference_apk;
	private TextView vTV;
	private View Relouttime;
	private RelativeLayout update_relative;
	private ImageButton update;
	private TextView text_video;
	private ImageView version;
	/**
	 * Created anew for each update check in onClick and dismissed by refresh().
	 */
	private ProgressDialog pd;
	private Boolean isapkUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		mSharedPreferences = getSharedPreferences("PREFERENCES_JL_GX",
				Context.MODE_MULTI_PROCESS);
		update = (ImageButton) findViewById(R.id.update);
		update.setOnClickListener(this);
		// Must run after update is looked up, because it changes that button's visibility.
		isApkUpdate();
		backbt = (Button) findViewById(R.id.backbt);
		backbt.setOnClickListener(this);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		// For example, a 1080x1920 screen gives a 251x106 pixel checkbox: 1080/4.3 is truncated by
		// the int cast, and 1920/18 uses integer division.
		RelativeLayout.LayoutParams parms_check = new RelativeLayout.LayoutParams(
				(int) (dm.widthPixels / 4.3), dm.heightPixels / 18);
		parms_check.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parms_check.addRule(RelativeLayout.CENTER_VERTICAL);
		parms_check.setMargins(0, 0, 15, 0);
		checkbox.setLayoutParams(parms_check);
		max = new Max();
		screen = (ImageView) findViewById(R.id.screen);
		content = (ImageView) findViewById(R.id.content);
		version = (ImageView) findViewById(R.id.version);
		// On a 1080-pixel-wide screen the three row icons get a width of 83 and the update icon
		// 36.
		max.setWidthfor(screen, dm.widthPixels / 13);
		max.setWidthfor(content, dm.widthPixels / 13);
		max.setWidthfor(version, dm.widthPixels / 13);
		max.setWidthfor(update, dm.widthPixels / 30);

		text_video = (TextView) findViewById(R.id.text_video);
		text_video.setTextSize(getTextSize());
		text_video.setOnClickListener(this);
		// The back button is 1/17 of the screen width by 1/25 of the height, so 63x76 on
		// 1080x1920.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				dm.widthPixels / 17, dm.heightPixels / 25);
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parms.setMargins(15, 5, 0, 0);
		backbt.setLayoutParams(parms);

		if (mSharedPreferences == null) {
			mSharedPreferences = getSharedPreferences("PREFERENCES_JL_GX",
					Context.MODE_MULTI_PROCESS);
		}
		// The listener is attached here, so onStart's setChecked fires onCheckedChanged whenever
		// the stored value differs from the current state, which writes that same value back.
		checkbox.setOnCheckedChangeListener(this);
		Relouttime = findViewById(R.id.Relouttime);
		Relouttime.setOnClickListener(this);

		vTV = (TextView) findViewById(R.id.vTV);
		// getVersionName declares Exception, so it is caught here; on failure the label keeps its
		// layout text.
		try {
			vTV.setText("V " + getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		update_relative = (RelativeLayout) findViewById(R.id.update_relative);
		update_relative.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mSharedPreferences == null) {
			mSharedPreferences = this
					.getSharedPreferences(
							"PREFERENCES_JL_GX",
							Context.MODE_MULTI_PROCESS);
		}
		// A missing key defaults to true, so the box starts checked on first use.
		checkbox.setChecked(mSharedPreferences.getBoolean("ISSTARTSERVICE",
				true));
	}

	@Override
	public void refresh(Object... param) {
		// Any callback closes an open check dialog before its message is handled.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// Download progress for video or images is ignored here. Any other first parameter is cast
		// to String and shown as a toast.
		if (("down_video").equals(param[0].toString())
				|| ("down_image").equals(param[0].toString())) {
		} else {
			Toast.makeText(getApplicationContext(), (String) param[0],
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbt:
			this.finish();
			this.overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			break;
		case R.id.text_video:
			this.finish();
			this.overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			break;

		case R.id.Relouttime:
			if (isConnectWifi()) {
				// Tasks are queued only when the service queue is empty, so a second tap during a
				// running update cannot enqueue duplicates. The order is time, APK, images, then
				// video.
				int length = MainService.getTaskLength();
				if (length == 0) {
					MainService.newTask(new Task(TaskType.TS_TIME_UPDATE, null));
					MainService.newTask(new Task(TaskType.TS_APK_UPDATE, null));
					MainService.newTask(new Task(TaskType.TS_IMG_UPDATE, null));
					MainService.newTask(new Task(TaskType.TS_VIDEO_UPDATE, null));
					pd = new ProgressDialog(this);
					pd.setIndeterminate(true);
					pd.setCancelable(true);
					pd.setMessage("检查更新中");
					pd.show();
				} else {
					Toast.makeText(getApplicationContext(),
							"后台正在更新，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "请先连接WIFI网络",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.update_relative:
			preference_apk = getSharedPreferences("apk",
					Context.MODE_MULTI_PROCESS);
			// "1" is the default and means no newer version has been recorded.
			String apk_code = preference_apk.getString("apk_code", "1");
			if (!apk_code.equals("1")) {
				String versionName = null;
				try {
					// Only versionName is read here.
					versionName = getPackageManager().getPackageInfo(
							getPackageName(), PackageManager.GET_META_DATA).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// This is a plain string comparison: a stored "1.3" against an installed "1.2"
				// starts a download, while equal strings show the up-to-date toast.
				if (!versionName.equals(apk_code)) {
					if (isConnectWifi()) {
						int length = MainService.getTaskLength();
						if (length == 0) {
							// Every field comes from the "apk" preferences, and any missing key
							// becomes an empty string.
							DownLoadEntity entity = new DownLoadEntity();
							preference_apk = getSharedPreferences("apk",
									Context.MODE_MULTI_PROCESS);
							entity.setUrl(preference_apk
									.getString("url", ""));
							entity.setName(preference_apk.getString("fileName",
									""));
							entity.setApks_des(preference_apk.getString(
									"apks_des", ""));
							entity.setFlag(preference_apk.getString("flag", ""));
							entity.setSize(preference_apk.getString("size", ""));
							entity.setId(preference_apk.getString("id", ""));
							UpdateDownLoad down = new UpdateDownLoad(entity,
									SetActivity.this);
							down.download();
						} else {
							Toast.makeText(getApplicationContext(),
									"后台正在更新，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "请先连接WIFI网络",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "当前已是最新版本",
							1000).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "当前已是最新版本", 1000)
						.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit() writes synchronously, so the flag is on disk before the handler returns.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("ISSTARTSERVICE", isChecked);
		editor.commit();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	// 获取当前版本号
	private String getVersionName() throws Exception {
		// A flags value of 0 requests only the basic package info, which includes versionName.
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * 判断是否更新apk显示update图片
	 */
	private void isApkUpdate() {
		preference_apk = getSharedPreferences("apk",
				Context.MODE_MULTI_PROCESS);
		String apk_code = preference_apk.getString("apk_code", "1");
		if (!apk_code.equals("1")) {
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(
						getPackageName(), PackageManager.GET_META_DATA).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The icon is only ever made visible here; it keeps its layout visibility when the
			// versions match or no version is stored.
			if (!versionName.equals(apk_code)) {
				update.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down event is handled, and returning true consumes it so the default back
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			this.finish();
			this.overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
