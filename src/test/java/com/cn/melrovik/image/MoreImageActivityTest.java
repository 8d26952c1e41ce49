/*
 * Checks the image grid screen against files in the image folder: only real image files are
 * listed, each cell shows its own file, and tapping a cell or the play button opens the slideshow
 * screen with the full list and a start index. With no images, opening the screen and pressing
 * play both show a toast, and no activity is started.
 */
package com.cn.melrovik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cn.melrovik.Host;
import com.cn.melrovik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MoreImageActivityTest {
	private File root;

	@Before
	public void setUp() {
		root = Host.mountStorage();
	}

	@Test
	public void gridOfStoredImagesOpensTheLoopAtTheTappedOne() throws Exception {
		Set<String> images = new HashSet<String>();
		images.add(Host.file(root, "图片", "a.jpg"));
		images.add(Host.file(root, "图片", "b.png"));
		// The .temp file must be left out, so the grid holds two items.
		Host.file(root, "图片", "c.temp");

		MoreImageActivity activity = Robolectric.buildActivity(MoreImageActivity.class).setup().get();

		GridView grid = activity.findViewById(R.id.gridView);
		ListAdapter adapter = grid.getAdapter();
		assertEquals(2, adapter.getCount());
		// The order of the files is not fixed, so the test only checks that item 1 is one of the
		// two images and then follows that same item through.
		String second = ((ImageAndText) adapter.getItem(1)).getImageUrl();
		assertTrue(images.contains(second));
		ImageView cell = adapter.getView(1, null, grid).findViewById(R.id.image);
		// Item 1's cell is built and its drawable must come from that item's own path.
		assertEquals(second, shadowOf(((BitmapDrawable) cell.getDrawable()).getBitmap()).getCreatedFromPath());

		shadowOf(grid).performItemClick(1);
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyImgActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(1, show.getIntExtra("index", -1));
		// The slideshow gets both images, and get(1) matching the tapped cell shows the list keeps
		// the grid's order.
		assertEquals(images, new HashSet<String>(show.getStringArrayListExtra("listName")));
		assertEquals(second, show.getStringArrayListExtra("listName").get(1));

		activity.findViewById(R.id.play_btn).performClick();
		// The play button always starts the slideshow at index 0.
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
		activity.findViewById(R.id.back_moreimage).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutImagesSaysThereAreNone() {
		MoreImageActivity activity = Robolectric.buildActivity(MoreImageActivity.class).setup().get();
		assertEquals("设备中没有要显示的图片", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts means the next assertion can only pass if the play button shows the
		// toast again itself.
		ShadowToast.reset();
		activity.findViewById(R.id.play_btn).performClick();
		assertEquals("设备中没有要显示的图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
