package com.cn.melrovik.image;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cn.melrovik.R;
import com.cn.melrovik.common.Max;

import java.util.List;

/**
 * Grid adapter for the stored images. Each image is decoded small, to about the size of a cell.
 */
public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	public ImageAndTextListAdapter(Activity activity, List<ImageAndText> imageAndTexts, GridView gridView) {
		super(activity, 0, imageAndTexts);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		View rowView = convertView;
		ViewCache viewCache;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.griditem, null);
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) rowView.getTag();
		}
		String imageUrl = getItem(position).getImageUrl();
		ImageView imageView = viewCache.getImageView();
		// A cell is about a third of the screen width and a seventh of its height.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUrl, opts);
		opts.inSampleSize = new Max().computeSampleSize(opts, -1,
				(dm.widthPixels / 3) * (dm.heightPixels / 7));
		opts.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeFile(imageUrl, opts));
		return rowView;
	}
}
