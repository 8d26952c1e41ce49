package com.cn.melrovik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cn.melrovik.Host;
import com.cn.melrovik.MainActivity;
import com.cn.melrovik.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainServiceSyncTest {
	@Rule
	public Host.Server server = new Host.Server();
	private File root;

	@Before
	public void setUp() {
		root = Host.mountStorage();
		Host.mediaStore();
		Host.wifi(true);
		Host.clearEvents();
	}

	@Test
	public void syncStoresIntervalAndApkAndDownloadsNewContentTellingTheScreen() throws Exception {
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/u18.png"));
		server.put("images/pic.png", image);
		server.put("videos/clip.mp4", "made-up video".getBytes("UTF-8"));
		server.put("apks/melrovik-1.1.apk", "apk".getBytes("UTF-8"));
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

		server.service();

		File video = new File(root, "视频/clip.mp4");
		File picture = new File(root, "图片/pic.png");
		Host.until(30, () -> MainService.allTask.isEmpty() && video.exists() && picture.exists());
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(2, app.getSharedPreferences("time", Context.MODE_MULTI_PROCESS).getInt("time", 0));
		SharedPreferences apk = app.getSharedPreferences("apk", Context.MODE_MULTI_PROCESS);
		assertEquals("http://127.0.0.1:8090/content/apk//melrovik-1.1.apk", apk.getString("url", null));
		assertEquals("melrovik-1.1.apk", apk.getString("fileName", null));
		assertArrayEquals(image, Files.readAllBytes(picture.toPath()));
		assertEquals("made-up video", new String(Files.readAllBytes(video.toPath()), "UTF-8"));
		assertFalse(new File(root, "图片/pic.temp").exists() || new File(root, "视频/clip.temp").exists());
		assertEquals(1, Host.events("DownImg_pic"));
		assertEquals(1, Host.events("Downvideo_clip"));
		ImageView shown = screen.findViewById(R.id.image_linear);
		Host.until(5, () -> shown.getBackground() instanceof BitmapDrawable);
		assertEquals(picture.getPath(),
				shadowOf(((BitmapDrawable) shown.getBackground()).getBitmap()).getCreatedFromPath());
	}

	@Test
	public void aDownloadWhoseMd5DiffersIsDroppedAndFetchedAgain() throws Exception {
		File served = server.put("images/pic.png", "first".getBytes("UTF-8"));
		MainService service = server.service();
		Host.until(20, () -> service.list_image != null && !service.list_image.isEmpty());
		Files.write(served.toPath(), "changed".getBytes("UTF-8"));
		File picture = new File(root, "图片/pic.png");
		Host.until(20, () -> MainService.allTask.size() == 1 && MainService.allTask.get(0).taskID == 4);
		Thread.sleep(2000);
		synchronized (MainService.allTask) {
			assertEquals(4, MainService.allTask.get(0).taskID);
			assertFalse(picture.exists());
		}

		Files.write(served.toPath(), "first".getBytes("UTF-8"));
		Host.until(10, () -> MainService.allTask.isEmpty());
		assertEquals("first", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));
		assertEquals(1, Host.events("DownImg_pic"));
	}
}
