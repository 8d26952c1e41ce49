/*
 * Checks that getimagelistName lists only finished images from the 图片 folder of mounted storage,
 * leaving out .temp files and other folders. When storage is unmounted, it falls back to 零售演示/图片
 * beside the app's cache directory.
 */
package com.cn.melrovik.tool;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.cn.melrovik.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void imageListHasOnlyFinishedImagesOfTheImageFolder() throws Exception {
		File root = Host.mountStorage();
		String image = Host.file(root, "图片", "a.jpg");
		Host.file(root, "图片", "b.temp");
		Host.file(root, "视频", "c.mp4");
		assertEquals(Arrays.asList(image), new Tools().getimagelistName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File local = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "零售演示");
		new File(local, "图片").mkdirs();
		// An existing but empty fallback folder gives an empty list rather than an error.
		assertEquals(Arrays.asList(), new Tools().getimagelistName());
		String stored = Host.file(local, "图片", "d.png");
		assertEquals(Arrays.asList(stored), new Tools().getimagelistName());
	}
}
