/*
 * Checks that the refresh buttons on the image and video grid screens queue a sync with the main
 * service and show the newly downloaded file. The server rule starts the service, and a first sync
 * with nothing to fetch must finish first: the "no update" toast shows and the task queue drains.
 * Then a file is added on the server and the matching refresh is tapped; the queued task id, the
 * progress dialog and the grid contents are checked as the download lands. The two screens queue
 * different task ids, 3 for images and 5 for videos.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;

import com.cn.melrovik.image.ImageAndText;
import com.cn.melrovik.image.MoreImageActivity;
import com.cn.melrovik.service.MainService;
import com.cn.melrovik.video.MoreVideoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensSyncTest {
	@Rule
	public Host.Server server = new Host.Server();

	/**
	 * Returns the path in the grid only when it holds exactly one item, so a null adapter, an
	 * empty grid or a grid with several items all give null, and the polls below wait for a
	 * one-item grid.
	 */
	private static String shown(GridView grid) {
		return grid.getAdapter() == null || grid.getAdapter().getCount() != 1 ? null
				: ((ImageAndText) grid.getAdapter().getItem(0)).getImageUrl();
	}

	@Test
	public void refreshQueuesTheCatalogueAndShowsTheNewFileWhenItArrives() throws Exception {
		File root = Host.mountStorage();
		Host.mediaStore();
		Host.wifi(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MoreImageActivity images = Robolectric.buildActivity(MoreImageActivity.class).setup().get();
		MoreVideoActivity videos = Robolectric.buildActivity(MoreVideoActivity.class).setup().get();
		server.service();
		// Waits out the first sync so that the refreshes below are the only tasks queued and
		// allTask.get(0) is the refresh's own task.
		Host.until(20, () -> ShadowToast.showedToast("暂无更新") && MainService.allTask.isEmpty());

		server.put("images/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/u18.png")));
		images.findViewById(R.id.image_refresh).performClick();
		// The progress dialog opens right on the tap and must close by itself once the download
		// has landed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(3, MainService.allTask.get(0).taskID);
		GridView imageGrid = images.findViewById(R.id.gridView);
		Host.until(10, () -> new File(root, "图片/pic.png").getPath().equals(shown(imageGrid)));
		assertTrue(ShadowToast.showedToast("内容开始下载"));
		assertFalse(progress.isShowing());

		server.put("videos/clip.mp4", "made-up video".getBytes("UTF-8"));
		GridView videoGrid = videos.findViewById(R.id.morevideoGrid);
		videos.findViewById(R.id.refresh).performClick();
		// Right after the tap the video grid shows nothing, since no video has been stored yet.
		assertEquals(null, shown(videoGrid));
		assertEquals(5, MainService.allTask.get(0).taskID);
		Host.until(15, () -> new File(root, "视频/clip.mp4").getPath().equals(shown(videoGrid)));
	}
}
