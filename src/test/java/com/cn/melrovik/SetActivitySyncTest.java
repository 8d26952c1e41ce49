/*
 * Checks the settings screen's refresh and update rows against the main service and a local
 * server. Refresh needs Wi-Fi: without it only a toast shows and nothing is queued; with it, a tap
 * queues four tasks and opens a progress dialog, and a second tap while busy is turned away. Once
 * the server has stopped, the dialog closes with a timeout toast. The update row compares the
 * stored apk_code with the app's own version and downloads and installs the apk only when they
 * differ.
 */
package com.cn.melrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cn.melrovik.service.MainService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetActivitySyncTest {
	@Rule
	public Host.Server server = new Host.Server();

	@Test
	public void refreshRowQueuesTheSyncAndItsDialogClosesWhenTheServiceReports() throws Exception {
		Host.mountStorage();
		SetActivity screen = Robolectric.buildActivity(SetActivity.class).setup().get();
		screen.findViewById(R.id.Relouttime).performClick();
		assertEquals("请先连接WIFI网络", ShadowToast.getTextOfLatestToast());
		// Without Wi-Fi the tap must leave the task queue empty, not just show the toast.
		assertTrue(MainService.allTask.isEmpty());

		Host.wifi(true);
		server.service();
		// Starting the service over Wi-Fi runs a sync first; both "no update" toasts and an empty
		// queue mark it as done before the row is tapped.
		Host.until(20, () -> ShadowToast.showedToast("视频暂无更新"));
		assertTrue(ShadowToast.showedToast("图片暂无更新"));
		Host.until(5, MainService.allTask::isEmpty);

		// Stopping the server makes the next sync fail, which is what ends in the timeout toast
		// below.
		server.stop();
		screen.findViewById(R.id.Relouttime).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// One tap puts four tasks in the queue at once.
		assertEquals(4, MainService.allTask.size());
		// A tap while those tasks are still pending shows a "busy" toast and is expected to start
		// nothing more.
		screen.findViewById(R.id.Relouttime).performClick();
		assertEquals("后台正在更新，请稍后再试！", ShadowToast.getTextOfLatestToast());
		Host.until(20, () -> !progress.isShowing());
		assertEquals("网络连接超时,请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateRowDownloadsTheStoredApkWhenItsVersionDiffers() throws Exception {
		File root = Host.mountStorage();
		server.put("apks/melrovik-1.1.apk", "apk 1.1".getBytes("UTF-8"));
		Host.wifi(true);
		SharedPreferences apk = RuntimeEnvironment.getApplication().getSharedPreferences("apk",
				Context.MODE_MULTI_PROCESS);
		// A stored code of 1.0 matches the version the settings screen shows (V 1.0), so the tap
		// only reports that the app is up to date.
		apk.edit().putString("apk_code", "1.0").commit();
		SetActivity screen = Robolectric.buildActivity(SetActivity.class).setup().get();
		screen.findViewById(R.id.update_relative).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		// A differing code together with a stored url makes the tap download from that url into
		// the application folder and start the installer on the stored file.
		apk.edit().putString("apk_code", "1.1")
				.putString("url", "http://127.0.0.1:8090/content/apk//melrovik-1.1.apk").commit();
		screen.findViewById(R.id.update_relative).performClick();
		Intent[] install = new Intent[1];
		Host.until(10, () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
		File stored = new File(root, "application/melrovik-1.1.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(stored.getPath(), install[0].getData().getPath());
		assertEquals("apk 1.1", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
	}
}
