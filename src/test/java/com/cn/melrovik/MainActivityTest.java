/*
 * Drives the main screen under Robolectric and checks what it does when it opens, depending on
 * stored media, network state and already-running services. Each test builds a fresh activity
 * through open(), so state kept in preferences, the media store and the storage root carries over
 * from one open to the next within a test. setUp mounts fresh storage with an empty media store
 * and makes async tasks run inline, so their results are in place before any assertion. The tests
 * cover the picture shown on open, the services started, the once-a-day network time and the
 * screens each entry leads to.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.cn.melrovik.image.MoreImageActivity;
import com.cn.melrovik.image.MyImgActivity;
import com.cn.melrovik.service.MainService;
import com.cn.melrovik.service.PowerKeyService;
import com.cn.melrovik.video.CycleVideoActivity;
import com.cn.melrovik.video.MoreVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private File root;

	@Before
	public void setUp() {
		// Every test starts from a freshly mounted storage root; the files each test creates under
		// it are what the screen scans.
		root = Host.mountStorage();
		Host.mediaStore();
		// Running AsyncTask work on the calling thread lets assertions right after setup() see the
		// loaded picture and lists without waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs the full create, start and resume sequence, so every check below sees the screen as a
	 * user would after launch.
	 */
	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsFirstImageStartsPowerKeyServiceAndRecordsFirstNetworkTime() throws Exception {
		// Only the .jpg is expected on screen; the .temp file next to it must be skipped when the
		// image folder is listed.
		String image = Host.file(root, "图片", "a.jpg");
		Host.file(root, "图片", "b.temp");
		// Cleared here so the single WIFI_time event counted below comes from this open alone.
		Host.clearEvents();

		MainActivity activity = open();

		ImageView picture = activity.findViewById(R.id.image_linear);
		// The picture is set as the view's background, not its image drawable, so the bitmap's
		// source path is read from getBackground().
		assertEquals(image, shadowOf(((BitmapDrawable) picture.getBackground()).getBitmap()).getCreatedFromPath());
		// Without Wi-Fi set, only the power-key service is expected to start, even though the
		// network time is still recorded.
		assertEquals(Arrays.asList(PowerKeyService.class.getName()), Host.startedServices());
		assertEquals(1, Host.events("WIFI_time"));
	}

	@Test
	public void onWifiStartsMainServiceButNoServiceAlreadyRunning() {
		// With Wi-Fi on, the main service is started as well, and after the power-key service.
		Host.wifi(true);
		open();
		assertEquals(Arrays.asList(PowerKeyService.class.getName(), MainService.class.getName()),
				Host.startedServices());

		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> c : new Class<?>[] { PowerKeyService.class, MainService.class }) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication(), c);
			running.add(info);
		}
		// Reporting both services as running makes the second open skip starting either one, so
		// the list of started services comes back empty.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(running);
		open();
		assertEquals(Arrays.asList(), Host.startedServices());
	}

	@Test
	public void firstNetworkTimeIsRecordedOnceADayAndOnlyWhenConnected() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WIFI_TIME",
				Context.MODE_MULTI_PROCESS);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Kept so the default connected network can be restored after the disconnected case.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		open();
		// While disconnected, nothing is written under WIFI_TIME.
		assertNull(prefs.getString("WIFI_TIME", null));

		shadowOf(cm).setActiveNetworkInfo(connected);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// A time already stored for today is left unchanged: the value is still midnight after the
		// open.
		prefs.edit().putString("WIFI_TIME", today + " 00:00:00").commit();
		open();
		assertEquals(today + " 00:00:00", prefs.getString("WIFI_TIME", null));

		// A time from 86,400,000 ms ago, one day earlier, counts as a past day, so the open
		// overwrites it with a time that starts with today's date.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
		prefs.edit().putString("WIFI_TIME", yesterday).commit();
		open();
		assertTrue(prefs.getString("WIFI_TIME", null).startsWith(today));
	}

	@Test
	public void entriesOpenTheirScreensOrSayThereIsNothing() throws Exception {
		MainActivity activity = open();
		// With no media stored, both play entries show their "nothing here" toast and start no
		// activity.
		activity.findViewById(R.id.player).performClick();
		assertEquals("设备中没有要播放的视频", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.playimg).performClick();
		assertEquals("设备中没有要显示的图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		String video = Host.file(root, "视频", "a.mp4");
		// The video is registered in the media store as well as written to disk; the image is only
		// written to the folder.
		Host.mediaStore(video);
		String image = Host.file(root, "图片", "b.jpg");
		activity = open();
		activity.findViewById(R.id.linear_video).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(CycleVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList(video), play.getStringArrayListExtra("PATHS"));
		// The video extras use the keys PATHS and Index, while the image screen below reads
		// listName and index; the two sets of keys are not interchangeable.
		assertEquals(0, play.getIntExtra("Index", -1));

		activity.findViewById(R.id.linear_image).performClick();
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyImgActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(Arrays.asList(image), show.getStringArrayListExtra("listName"));
		assertEquals(0, show.getIntExtra("index", -1));

		// Entries and screens are matched by position: the n-th entry must open the n-th screen.
		int[] entries = { R.id.playermore, R.id.playimgmore, R.id.setting };
		Class<?>[] screens = { MoreVideoActivity.class, MoreImageActivity.class, SetActivity.class };
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
