package com.cn.melrovik.image;

import android.view.View;
import android.widget.ImageView;

import com.cn.melrovik.R;

/**
 * Holds a grid cell's views so that each is looked up once.
 */
public class ViewCache {
	private View baseView;
	private ImageView imageView;

	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	public ImageView getImageView() {
		if (imageView == null) {
			imageView = (ImageView) baseView.findViewById(R.id.image);
		}
		return imageView;
	}
}
