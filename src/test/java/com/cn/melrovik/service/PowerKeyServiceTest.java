/*
 * Checks that the service created in setUp reacts to a screen-off broadcast. About three seconds
 * later it starts the looping video activity with the one stored video. When the auto-play
 * preference is off, it starts nothing.
 */
package com.cn.melrovik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cn.melrovik.Host;
import com.cn.melrovik.video.CycleVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PowerKeyServiceTest {
	private Application app;
	private String video;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		video = Host.file(Host.mountStorage(), "视频", "a.mp4");
		Host.mediaStore(video);
		Robolectric.buildService(PowerKeyService.class).create();
	}

	/** The power key turns the screen off; then 3 s pass. */
	private Intent screenOff() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing may start at once, because the start has to wait for the delay.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Real time has to pass here, not just the looper; 3500 ms leaves half a second of slack
		// over the 3 s delay before the looper is drained again.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void screenOffPlaysTheStoredVideosThreeSecondsLater() throws Exception {
		Intent play = screenOff();
		assertEquals(CycleVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Arrays.asList(video), play.getStringArrayListExtra("PATHS"));
		assertEquals(0, play.getIntExtra("Index", -1));
	}

	@Test
	public void screenOffPlaysNothingWhenAutoPlayIsOff() throws Exception {
		// Writing false under ISSTARTSERVICE in this preferences file is what switches the
		// service's auto-play off.
		app.getSharedPreferences("PREFERENCES_JL_GX", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("ISSTARTSERVICE", false).commit();
		assertNull(screenOff());
	}
}
