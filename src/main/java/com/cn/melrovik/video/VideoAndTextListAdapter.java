/*
 * Each cell is inflated once and then recycled with its ViewCache; on every bind the thumbnail is
 * sized to a third of the screen width by a seventh of its height and tagged with the file path.
 * Paths containing .temp get a fixed placeholder; others show the loader's cached drawable, or a
 * default image until the loader's callback finds the cell by its tag.
 */
package com.cn.melrovik.video;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.melrovik.R;
import com.cn.melrovik.common.Max;
import com.cn.melrovik.image.ImageAndText;
import com.cn.melrovik.image.ViewCache;

import java.util.List;

/**
 * Grid adapter for videos known only by their paths, the twin of VideoAndTextListAdapter2.
 * Thumbnails come from the file itself through AsyncVideoLoader.
 */
public class VideoAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	private GridView gridView;
	private AsyncVideoLoader asyncImageLoader;
	protected DisplayMetrics dm;

	public VideoAndTextListAdapter(Activity activity, List<ImageAndText> imageAndTexts, GridView gridView) {
		super(activity, 0, imageAndTexts);
		this.gridView = gridView;
		asyncImageLoader = new AsyncVideoLoader(getContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		View rowView = convertView;
		ViewCache viewCache;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.girdviewitem, null);
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) rowView.getTag();
		}
		String imageUrl = getItem(position).getImageUrl();
		ImageView imageview = viewCache.getImageView();
		TextView title = (TextView) rowView.findViewById(R.id.play_text);
		dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A 1080x1920 screen, for example, gives 360x274 thumbnails.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(dm.widthPixels/3, dm.heightPixels/7);
		imageview.setLayoutParams(parms);
		// The callback finds the cell by this tag, so a recycled cell drops a late image.
		imageview.setTag(imageUrl);
		Max max = new Max();
		// The title is an eleventh of the screen width, 98 px on a 1080-wide screen.
		max.setWidthfor(title, dm.widthPixels/11);

		if (imageUrl.contains(".temp")) {
			imageview.setImageResource(R.drawable.temp_img);
		} else {
			Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,
					new AsyncVideoLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String bitmapUrl) {
							ImageView imageViewByTag = (ImageView) gridView
									.findViewWithTag(bitmapUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// Null means the drawable is not ready yet; the callback fills the cell later.
			if (cachedImage == null) {
				imageview.setImageResource(R.drawable.u20);
			} else {
				imageview.setImageDrawable(cachedImage);
			}
		}

		return rowView;
	}
}
