/*
 * Checks that the settings screen's auto-start checkbox is checked by default, is saved as
 * ISSTARTSERVICE in the PREFERENCES_JL_GX preferences when toggled, and comes back unchecked in a
 * new instance, along with the version label and the back button finishing the screen.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	@Test
	public void autoPlayBoxIsSavedAndShownAgainWithTheVersion() {
		SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		CheckBox box = activity.findViewById(R.id.checkbox);
		assertTrue(box.isChecked());
		assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.vTV)).getText().toString());

		// A single click unchecks the box and must write false at once, since the default read
		// below is true.
		box.performClick();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES_JL_GX",
				Context.MODE_MULTI_PROCESS).getBoolean("ISSTARTSERVICE", true));
		activity.findViewById(R.id.backbt).performClick();
		assertTrue(activity.isFinishing());

		// A new instance reads the saved flag, so the box starts out unchecked.
		activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertFalse(((CheckBox) activity.findViewById(R.id.checkbox)).isChecked());
	}
}
