/*
 * Checks the app update offer on the main screen over Wi-Fi, using a local server rule that serves
 * an apk named with version 1.1. The screen shows an update dialog; tapping its download button
 * fetches the apk into the application folder and starts the package installer on that file.
 * Afterwards the stored apk_code reads 1.1, and once the server no longer serves an apk, a new
 * open sets apk_code back to 1.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateTest {
	@Rule
	public Host.Server server = new Host.Server();

	@Test
	public void onWifiANewerApkIsOfferedDownloadedAndInstalledElseApkCodeIsOne() throws Exception {
		File root = Host.mountStorage();
		File served = server.put("apks/melrovik-1.1.apk", "apk 1.1".getBytes("UTF-8"));
		Host.wifi(true);
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The offer comes from background work, so the test polls until a dialog exists before
		// checking its title, message and button.
		Host.until(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用更新", shadowOf(offer).getTitle().toString());
		assertEquals("新版本", shadowOf(offer).getMessage().toString());
		Button download = offer.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("下载更新", download.getText().toString());
		new File(root, "application").mkdir();
		// A stale, longer file already sits at the download target; the content check below shows
		// the download replaces it rather than appending to it or keeping its tail.
		Files.write(new File(root, "application/melrovik-1.1.apk").toPath(), "an older, longer apk".getBytes("UTF-8"));
		download.performClick();
		Intent[] install = new Intent[1];
		// The install intent is started after the download completes, so the test polls for it;
		// the array lets the lambda hand the intent back.
		Host.until(10, () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
		File stored = new File(root, "application/melrovik-1.1.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(stored.getPath(), install[0].getData().getPath());
		assertEquals("apk 1.1", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

		SharedPreferences apk = RuntimeEnvironment.getApplication().getSharedPreferences("apk",
				Context.MODE_MULTI_PROCESS);
		assertEquals("1.1", apk.getString("apk_code", null));
		// With the apk removed from the server, the next open finds no newer version and apk_code
		// becomes 1.
		served.delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.until(10, () -> "1".equals(apk.getString("apk_code", null)));
	}
}
