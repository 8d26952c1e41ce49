/*
 * Full-screen slideshow: onCreate reads the path list and start position from the intent and shows
 * the first image at once, then nextImage moves on by one every INTERVAL ms while the activity is
 * resumed.
 */
package com.cn.melrovik.image;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.R;
import com.cn.melrovik.common.Max;

import java.util.ArrayList;

/**
 * 图片轮播: shows the images of "listName" full screen from "index", one after another in a loop.
 * A tap or the back key closes it.
 */
public class MyImgActivity extends BaseActivity {
	/** 每张图片显示的时间 */
	private static final int INTERVAL = 3000;
	private ArrayList<String> listName;
	private int index;
	private ImageView imageView;
	private Handler handler = new Handler();
	/**
	 * Reposts itself after each image, so the single post from onResume keeps the loop going until
	 * onPause removes it.
	 */
	private Runnable nextImage = new Runnable() {
		@Override
		public void run() {
			// Wraps to the start: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
			index = (index + 1) % listName.size();
			showImage();
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.silde_new_layout);
		listName = getIntent().getStringArrayListExtra("listName");
		index = getIntent().getIntExtra("index", 0);
		imageView = (ImageView) findViewById(R.id.album_imgview);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showImage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first change comes one full INTERVAL after resuming, so the image shown in onCreate
		// stays up for its full time.
		handler.postDelayed(nextImage, INTERVAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(nextImage);
	}

	/**
	 * Decodes the current image no larger than the screen.
	 */
	private void showImage() {
		String path = listName.get(index);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Sampling keeps the bitmap near the screen's pixel count; a 4000x3000 image on a
		// 1920x1080 screen gives ceil(sqrt(12000000 / 2073600)) = 3, rounded up to 4, so it
		// decodes at 1000x750.
		opts.inSampleSize = new Max().computeSampleSize(opts, -1, dm.widthPixels * dm.heightPixels);
		opts.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, opts));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void refresh(Object... param) {

	}
}
