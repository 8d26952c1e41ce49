/*
 * Robolectric test that builds the about screen, checks the text of its version label, and checks
 * that pressing the back button finishes the activity.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheVersionAndGoesBack() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("【版本号】：V 1.0", ((TextView) activity.findViewById(R.id.verTV)).getText().toString());
		activity.findViewById(R.id.backbt).performClick();
		assertTrue(activity.isFinishing());
	}
}
