/*
 * Drives MainService syncs against a local server rule and checks what lands on storage, in
 * preferences and on the main screen. A sync stores the refresh interval and apk details,
 * downloads new images and videos into their folders, and logs one event per file saved. It also
 * sends a media-scanner broadcast for the app folder. Other tests check that a download whose
 * checksum does not match is dropped and fetched again on the next sync, that a service run and
 * destroyed leaves no Timer thread alive, and that AsyncTasker and DownLoad handle a missing
 * folder or a stale partial file. setUp mounts storage, empties the media store, turns on Wi-Fi
 * and clears events, so every test starts with no media and a connection.
 */
package com.cn.melrovik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cn.melrovik.Host;
import com.cn.melrovik.MainActivity;
import com.cn.melrovik.R;
import com.cn.melrovik.download.AsyncTasker;
import com.cn.melrovik.download.DownLoad;
import com.cn.melrovik.download.DownLoadEntity;
import com.cn.melrovik.download.Task;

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
import java.util.ArrayList;
import java.util.Set;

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
		// The main screen is open during the sync so the test can check that it switches to
		// showing the new picture.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

		server.service();

		File video = new File(root, "视频/clip.mp4");
		File picture = new File(root, "图片/pic.png");
		// The queue empties only after every task, so the file checks below wait on both files as
		// well as the empty queue.
		Host.until(30, () -> MainService.allTask.isEmpty() && video.exists() && picture.exists());
		Context app = RuntimeEnvironment.getApplication();
		// The interval the server sends is saved under the int key time; 0 would mean it was never
		// stored.
		assertEquals(2, app.getSharedPreferences("time", Context.MODE_MULTI_PROCESS).getInt("time", 0));
		SharedPreferences apk = app.getSharedPreferences("apk", Context.MODE_MULTI_PROCESS);
		assertEquals("http://127.0.0.1:8090/content/apk//melrovik-1.1.apk", apk.getString("url", null));
		assertEquals("melrovik-1.1.apk", apk.getString("fileName", null));
		assertArrayEquals(image, Files.readAllBytes(picture.toPath()));
		assertEquals("made-up video", new String(Files.readAllBytes(video.toPath()), "UTF-8"));
		// Each download is written to a .temp file first and renamed when done; none of these
		// files may remain.
		assertFalse(new File(root, "图片/pic.temp").exists() || new File(root, "视频/clip.temp").exists());
		// Exactly one event per downloaded file, named after its base name without the extension.
		assertEquals(1, Host.events("DownImg_pic"));
		assertEquals(1, Host.events("Downvideo_clip"));
		ImageView shown = screen.findViewById(R.id.image_linear);
		Host.until(5, () -> shown.getBackground() instanceof BitmapDrawable);
		assertEquals(picture.getPath(),
				shadowOf(((BitmapDrawable) shown.getBackground()).getBitmap()).getCreatedFromPath());
		Host.until(5, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
						&& ("file://" + MainService.SDCARD_PATH).equals(i.getDataString())));
	}

	@Test
	public void aDownloadWhoseMd5DiffersIsDroppedAndFetchedAtTheNextSync() throws Exception {
		File served = server.put("images/pic.png", "first".getBytes("UTF-8"));
		MainService service = server.service();
		// Once list_image is filled, the catalogue, including the checksum of "first", has been
		// read, so changing the bytes now makes the download fail the check.
		Host.until(20, () -> service.list_image != null && !service.list_image.isEmpty());
		Files.write(served.toPath(), "changed".getBytes("UTF-8"));
		File picture = new File(root, "图片/pic.png");
		Host.until(20, () -> MainService.allTask.isEmpty());
		// The mismatched download is not kept, and the queue still drains.
		assertFalse(picture.exists());

		Files.write(served.toPath(), "first".getBytes("UTF-8"));
		// Queuing task 3 alone runs the image sync again, and with the bytes matching again the
		// file is saved.
		MainService.newTask(new Task(3, null));
		Host.until(20, () -> MainService.allTask.isEmpty() && picture.exists());
		assertEquals("first", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));
		// Only the successful download logged an event, not the dropped one.
		assertEquals(1, Host.events("DownImg_pic"));
	}

	@Test
	public void theServiceMakesMissingFoldersAndLeavesNoTimerRunningOnceDestroyed() throws Exception {
		removeAppFolder();
		// Threads alive before the service runs are noted, so only Timer threads created during
		// its run are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(MainService.class).create().destroy();
		assertTrue(new File(root, "视频").isDirectory() && new File(root, "图片").isDirectory());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer")) {
				// Each new Timer thread gets up to 5 seconds to end after destroy.
				t.join(5000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}

	@Test
	public void aTaskerStoresTheApkCodeAndKeepsEachCatalogueApart() throws Exception {
		server.put("videos/clip.mp4", "video".getBytes("UTF-8"));
		server.put("images/pic.png", "picture".getBytes("UTF-8"));
		server.put("apks/melrovik-1.1.apk", "apk".getBytes("UTF-8"));
		Context app = RuntimeEnvironment.getApplication();
		AsyncTasker tasker = new AsyncTasker(app);
		// Catalogue 4 is the one that saves apk_code; 1 and 2 return the video and image entries
		// separately.
		tasker.function(4);
		ArrayList<Object> videos = tasker.function(1);
		ArrayList<Object> images = tasker.function(2);
		assertEquals("1.1", app.getSharedPreferences("apk", Context.MODE_MULTI_PROCESS).getString("apk_code", null));
		assertEquals(1, videos.size());
		assertEquals("clip", ((DownLoadEntity) videos.get(0)).getName());
		assertEquals(1, images.size());
		assertEquals("pic", ((DownLoadEntity) images.get(0)).getName());
	}

	@Test
	public void aDownloadMakesTheMissingAppFolderAndStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
		server.put("images/pic.png", "picture".getBytes("UTF-8"));
		// The catalogue entry is fetched while the folder exists, then the folder is removed, so
		// the download itself has to recreate it.
		DownLoadEntity pic = (DownLoadEntity) new AsyncTasker(RuntimeEnvironment.getApplication()).function(2).get(0);
		removeAppFolder();
		File picture = new File(root, "图片/pic.png");
		assertTrue(new DownLoad(null, null).xiazai(pic));
		assertEquals("picture", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));

		picture.delete();
		// A leftover partial that is longer than the real file must not be kept; since the server
		// sends the whole file, the result is exactly the served bytes.
		Files.write(new File(root, "图片/pic.temp").toPath(), "a longer partial file".getBytes("UTF-8"));
		assertTrue(new DownLoad(null, null).xiazai(pic));
		assertEquals("picture", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));
	}

	/**
	 * File.delete removes only empty directories, so the assertion on root fails if either
	 * subfolder still holds a file.
	 */
	private void removeAppFolder() {
		new File(root, "视频").delete();
		new File(root, "图片").delete();
		assertTrue(root.delete());
	}
}
