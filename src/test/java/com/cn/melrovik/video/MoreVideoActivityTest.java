/*
 * Checks the video grid screen. It lists both finished and .temp files of the 视频 folder, shows a
 * placeholder for a .temp file and a 60×60 thumbnail for a video, and refuses to play a .temp file
 * with a toast. It starts CycleVideoActivity with the tapped index, or with index 0 from the play
 * button. It also checks that loading asks the media scanner to scan each video, by swapping the
 * media store provider for ScannedTable.
 */
package com.cn.melrovik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cn.melrovik.Host;
import com.cn.melrovik.R;
import com.cn.melrovik.image.ImageAndText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MoreVideoActivityTest {
	private File root;

	@Before
	public void setUp() {
		root = Host.mountStorage();
		// AsyncTask bodies run on the calling thread, so the grid's list is loaded by the end of
		// setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void gridOfStoredVideosPlaysTheTappedOneOrAll() throws Exception {
		String temp = Host.file(root, "视频", "a.temp");
		String video = Host.file(root, "视频", "b.mp4");
		Host.mediaStore();
		// The retriever shadow answers only for this path: a 320×240, 2000 ms video with a frame
		// at 1 s (1000000 µs).
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

		MoreVideoActivity activity = Robolectric.buildActivity(MoreVideoActivity.class).setup().get();

		GridView grid = activity.findViewById(R.id.morevideoGrid);
		ListAdapter adapter = grid.getAdapter();
		assertEquals(2, adapter.getCount());
		// The grid's order of the two files isn't fixed, so t is the index of the .temp file and 1
		// - t that of the video. For example, if the .temp file comes second, t is 1 and the video
		// sits at 0.
		int t = ((ImageAndText) adapter.getItem(0)).getImageUrl().equals(temp) ? 0 : 1;
		assertEquals(video, ((ImageAndText) adapter.getItem(1 - t)).getImageUrl());
		ImageView cell = grid.getChildAt(t).findViewById(R.id.image);
		assertEquals(R.drawable.temp_img, shadowOf(cell.getDrawable()).getCreatedFromResId());
		ImageView thumbnail = grid.getChildAt(1 - t).findViewById(R.id.image);
		// The thumbnail is loaded off the main thread. The loop polls up to 40 × 50 ms = 2 s until
		// the cell's drawable no longer comes from a resource (id -1), meaning the placeholder has
		// been replaced.
		for (int i = 0; i < 40 && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != -1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		assertEquals(60, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());

		shadowOf(grid).performItemClick(t);
		assertEquals("这是一个临时文件！正在下载中！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(grid).performItemClick(1 - t);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(CycleVideoActivity.class.getName(), play.getComponent().getClassName());
		// The intent carries the whole list plus the tapped position, so the entry of PATHS at
		// Index has to be the tapped video.
		assertEquals(1 - t, play.getIntExtra("Index", -1));
		assertEquals(video, play.getStringArrayListExtra("PATHS").get(1 - t));

		activity.findViewById(R.id.play_btn).performClick();
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("Index", -1));
		activity.findViewById(R.id.backbt).performClick();
		assertTrue(activity.isFinishing());
	}

	/** The media store, noting each file that the scanner is asked to scan. */
	public static class ScannedTable extends Host.VideoTable {
		/**
		 * Static and thread-safe, because the scan request can arrive on a background thread while
		 * the test polls it.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The argument is recorded as the scanned path, and no Bundle comes back.
			scanned.add(arg);
			return null;
		}
	}

	@Test
	public void loadScansTheVideosInTheVideoFolder() throws Exception {
		// Canonical form, because contains below compares the exact string the scan request
		// carries.
		String video = new File(Host.file(root, "视频", "b.mp4")).getCanonicalPath();
		Host.mediaStore();
		Robolectric.setupContentProvider(ScannedTable.class, MediaStore.AUTHORITY);

		Robolectric.buildActivity(MoreVideoActivity.class).setup();
		// The scan request arrives asynchronously, so the test polls for it rather than checking
		// once after setup.
		Host.until(5, () -> ScannedTable.scanned.contains(video));
	}
}
