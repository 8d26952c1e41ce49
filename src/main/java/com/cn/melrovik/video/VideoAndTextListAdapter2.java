/*
 * Binds each VideoInfo to a recycled grid cell that shows a thumbnail image and a title. getView
 * reuses the ViewCache kept in the cell's tag, sizes the image to a fraction of the screen and
 * tags the ImageView with the file path. Paths containing ".temp" get a fixed image. Other paths
 * are handed to AsyncVideoLoader2, whose callback looks the ImageView up by that tag in the grid,
 * so a late result only reaches a cell still bound to the same path.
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
import com.cn.melrovik.image.ViewCache;

import java.util.ArrayList;

public class VideoAndTextListAdapter2 extends ArrayAdapter<VideoData.VideoInfo> {
	private GridView gridView;
	private AsyncVideoLoader2 asyncImageLoader;
	ArrayList<VideoData.VideoInfo> videoInfos;
	protected DisplayMetrics dm;

	public VideoAndTextListAdapter2(Activity activity, GridView gridView, ArrayList<VideoData.VideoInfo> videoInfos) {
		super(activity, 0, videoInfos);
		this.gridView = gridView;
		this.videoInfos= videoInfos;
		asyncImageLoader = new AsyncVideoLoader2(getContext());
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		View rowView = convertView;
		ViewCache viewCache;
		// Inflate only when the grid gives no recycled view; the new ViewCache is stored as the
		// tag so later calls for that view skip the lookup.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.girdviewitem, null);
			viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) rowView.getTag();
		}
		VideoData.VideoInfo videoInfo = getItem(position);
		String imageUrl = videoInfo.getFilePath();
		// 通过viewCache.getImageView()来取得控件，而不用每次都要findViewById了
		ImageView imageview = viewCache.getImageView();
		TextView title = (TextView) rowView.findViewById(R.id.play_text);
		dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Integer division of the display size: on a 1080x1920 display the image gets 360 by 274
		// pixels (1920/7 = 274.28, truncated).
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(dm.widthPixels/3, dm.heightPixels/7);
		imageview.setLayoutParams(parms);
		// The tag must be set before loadDrawable, because the callback finds its target by this
		// path; a recycled view gets a new tag, so a stale callback finds no view.
		imageview.setTag(imageUrl);
		Max max= new Max();
		max.setWidthfor(title, dm.widthPixels/11);
		
		if (imageUrl.contains(".temp")) {
			imageview.setImageResource(R.drawable.temp_img);
		} else {
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					videoInfo,
					imageUrl, new AsyncVideoLoader2.ImageCallback2() {
						public void imageLoaded(Drawable imageDrawable,
								String bitmapUrl) {
							ImageView imageViewByTag = (ImageView) gridView
									.findViewWithTag(bitmapUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			// With no drawable returned, a placeholder is shown; the callback may replace it
			// later.
			if (cachedImage == null) {
				imageview.setImageResource(R.drawable.u20);
			} else {
				imageview.setImageDrawable(cachedImage);
			}
		}

		return rowView;
	}
}
