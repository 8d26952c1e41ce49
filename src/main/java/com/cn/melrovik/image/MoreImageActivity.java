/*
 * Shows the images stored on the device in a grid. Tapping a cell opens MyImgActivity at that
 * index, while the play button or text02 opens it at index 0. Refresh queues an image-update task
 * on MainService and shows a dialog. The refresh(Object...) callback closes that dialog and either
 * rebuilds the grid or shows the message it was given. listName is shared by the grid and every
 * launch of MyImgActivity.
 */
package com.cn.melrovik.image;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.R;
import com.cn.melrovik.common.Max;
import com.cn.melrovik.download.Task;
import com.cn.melrovik.download.TaskType;
import com.cn.melrovik.service.MainService;
import com.cn.melrovik.tool.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片展示
 * 
 */
public class MoreImageActivity extends BaseActivity implements View.OnClickListener {

	/** 后退、轮播、刷新 */
	private ImageButton back_moreimage, image_refresh, play_btn;
	private LinearLayout play_image;
	/**
	 * Replaced by each getGridview call, so intents always carry the list the grid was built from.
	 */
	ArrayList<String> listName = new ArrayList<String>();
	/** 页面数据 */
	private GridView gridView;
	/** 文本控件 */
	private TextView text01, text02;
	/** 进度 */
	private ProgressDialog pd;
	private Max max;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreimage);
		play_image = (LinearLayout) findViewById(R.id.play_image);
		gridView = (GridView) findViewById(R.id.gridView);
		back_moreimage = (ImageButton) findViewById(R.id.back_moreimage);
		image_refresh = (ImageButton) findViewById(R.id.image_refresh);
		play_btn = (ImageButton) findViewById(R.id.play_btn);

		play_image.setOnClickListener(this);
		play_btn.setOnClickListener(this);
		back_moreimage.setOnClickListener(this);
		image_refresh.setOnClickListener(this);

		// 分辨率适应
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				dm.widthPixels / 17, dm.heightPixels / 25);
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parms.setMargins(15, 5, 0, 0);
		back_moreimage.setLayoutParams(parms);

		RelativeLayout.LayoutParams parms_refresh = new RelativeLayout.LayoutParams(
				dm.widthPixels / 14, dm.heightPixels / 23);
		parms_refresh.addRule(RelativeLayout.CENTER_VERTICAL);
		parms_refresh.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parms_refresh.setMargins(0, 0, 15, 0);
		image_refresh.setLayoutParams(parms_refresh);

		max = new Max();
		// 图片轮播
		LinearLayout.LayoutParams parms_play = new LinearLayout.LayoutParams(
				dm.widthPixels / 12, dm.heightPixels / 21);
		play_btn.setLayoutParams(parms_play);

		text01 = (TextView) findViewById(R.id.text01);
		text02 = (TextView) findViewById(R.id.text02);
		text02.setOnClickListener(this);
		text01.setTextSize(getTextSize());
		text01.setOnClickListener(this);
		// text02 is drawn 3 units smaller than text01.
		text02.setTextSize(getTextSize() - 3);
		getGridview();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// text01 acts as a second back control, using the same reverse slide animation.
		case R.id.text01:
		case R.id.back_moreimage:
			finish();
			overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			break;
		case R.id.text02:
		case R.id.play_btn:
			// Guards the slideshow launch when no images were found.
			if (listName == null || listName.size() == 0) {
				Toast.makeText(MoreImageActivity.this, "设备中没有要显示的图片", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			Intent i = new Intent(this, MyImgActivity.class);
			i.putExtra("index", 0);
			i.putStringArrayListExtra("listName", listName);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.image_refresh:
			if (isConnectWifi()) {
				int length = MainService.getTaskLength();
				// An image update is queued only when MainService's queue is empty, so refreshes
				// never stack on a running update.
				if (length == 0) {
					Task task = new Task();
					task.setTaskID(TaskType.TS_IMG_UPDATE);
					MainService.newTask(task);
					pd = new ProgressDialog(MoreImageActivity.this);
					pd.setIndeterminate(true);
					// The dialog is cancelable, so the user can close it before refresh(Object...)
					// arrives.
					pd.setCancelable(true);
					pd.setMessage("检查更新中");
					pd.show();
				} else {
					Toast.makeText(getApplicationContext(), "后台正在更新,请稍后再试!!!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "请先连接WIFI网络", Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	/**
	 * 显示图片函数
	 */

	private void getGridview() {
		// 生成图像和文字列表
		List<ImageAndText> list = new ArrayList<ImageAndText>();
		// 生成动态数组，加入数据
		Tools tools = new Tools();
		// The adapter's position order matches listName because each ImageAndText is added in list
		// order. When the list is null or empty, only a toast is shown and any earlier adapter
		// stays in place.
		listName = tools.getimagelistName();
		if (listName == null || listName.size() == 0) {
			Toast.makeText(MoreImageActivity.this, "设备中没有要显示的图片", Toast.LENGTH_SHORT).show();
		} else {
			for (int i = 0; i < listName.size(); i++) {
				list.add(new ImageAndText(listName.get(i)));
			}
			gridView.setAdapter(new ImageAndTextListAdapter(this, list, gridView));
		}

		// Set on every call, replacing the previous listener.
		gridView.setOnItemClickListener(new ItemListener());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back finishes with the reverse slide animation, and the key is still passed to the
		// superclass.
		finish();
		overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
		return super.onKeyDown(keyCode, event);
	}

	class ItemListener implements AdapterView.OnItemClickListener {

		/**
		 * The position indexes listName directly, because the adapter was filled in the same
		 * order.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.putExtra("index", position);
			intent.putStringArrayListExtra("listName", listName);
			intent.setClass(MoreImageActivity.this, MyImgActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	@Override
	public void refresh(Object... param) {
		// The first parameter must be a String. "down_image" signals a finished image download and
		// rebuilds the grid; any other value is shown as the toast text after closing the dialog.
		String params = (String) param[0];
		if (params != null && "down_image".equals(params)) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			getGridview();
		} else {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			Toast.makeText(getApplicationContext(), (String) param[0], Toast.LENGTH_SHORT).show();
		}
	}
}
