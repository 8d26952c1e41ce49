/*
 * Checks the slideshow screen: it starts at the image given by the index extra, moves on to the
 * next path in listName every three seconds and wraps around, and ends when tapped or on the back
 * key. While open it is registered in MainService's static activity registry under MyImgActivity,
 * and destroying it removes that entry; the registry is cleared first so entries from earlier
 * tests don't interfere.
 */
package com.cn.melrovik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.cn.melrovik.Host;
import com.cn.melrovik.R;
import com.cn.melrovik.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyImgActivityTest {

	/**
	 * Reads the source path of the bitmap currently set as the image view's drawable.
	 */
	private static String shown(MyImgActivity activity) {
		ImageView view = activity.findViewById(R.id.album_imgview);
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void showsTheImagesInALoopFromTheGivenOneUntilTapped() throws Exception {
		MainService.allActivity.clear();
		File root = Host.mountStorage();
		String a = Host.file(root, "图片", "a.jpg");
		String b = Host.file(root, "图片", "b.jpg");
		Intent intent = new Intent().putExtra("index", 1)
				.putStringArrayListExtra("listName", new ArrayList<String>(Arrays.asList(a, b)));
		ActivityController<MyImgActivity> controller = Robolectric.buildActivity(MyImgActivity.class, intent).setup();
		MyImgActivity activity = controller.get();

		assertEquals(b, shown(activity));
		// Advancing the main looper by three seconds moves index 1 on to index 0, wrapping past
		// the end of the two-item list; another three seconds brings it back to b.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(a, shown(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(b, shown(activity));
		assertSame(activity, MainService.getActivityByName("MyImgActivity"));

		activity.findViewById(R.id.album_imgview).performClick();
		assertTrue(activity.isFinishing());
		// Tapping only finishes the screen; the registry entry goes away only once the lifecycle
		// runs through destroy.
		controller.pause().stop().destroy();
		assertNull(MainService.getActivityByName("MyImgActivity"));

		activity = Robolectric.buildActivity(MyImgActivity.class, intent).setup().get();
		// A new instance is used so the back key is checked on a screen that has not already been
		// finished.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
