/*
 * Launches the app under Robolectric and prints what it shows once its background work has
 * settled.
 */
package com.cn.melrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melrovik.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The host's part for the README's start command (not a test: the suite skips it): MainActivity
 * and the services it starts, the main looper run while MainService syncs with the separately
 * started content server (until 3 s pass quietly, at most 60 s), downloaded videos added to
 * MediaStore as the scanner would; then it prints what the screen shows and the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		File root = Host.mountStorage();
		Host.mediaStore();
		Host.wifi(true);
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// startedServices drains the record of started services, so each service that MainActivity
		// started is created once here; the cast expects every recorded class to be a Service.
		for (String name : Host.startedServices()) {
			System.out.println("[launcher] creating " + name);
			Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
		}

		List<String> seen = files(root);
		// The loop ends when 3000 ms pass with no change, or at the 60000 ms deadline; if the last
		// change is at t=10000, it stops at about t=13000.
		long now = System.currentTimeMillis(), quietSince = now, end = now + 60000;
		while ((now = System.currentTimeMillis()) < end && now - quietSince < 3000) {
			Thread.sleep(200);
			List<String> found = files(root);
			// Each pass rebuilds the video table from the current files, indexing finished files
			// in 视频 and leaving out .temp files that are still downloading.
			Host.mediaStore(found.stream().filter(p -> p.contains("/视频/") && !p.endsWith(".temp"))
					.toArray(String[]::new));
			// The test thread owns the main looper, so work posted to it runs only when idle is
			// called here.
			shadowOf(Looper.getMainLooper()).idle();
			// Any task still queued, or any change in the file list, restarts the quiet window.
			if (!MainService.allTask.isEmpty() || !found.equals(seen)) {
				seen = found;
				quietSince = now;
			}
		}

		System.out.println("\n========== " + screen.getTitle() + " ==========");
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + texts);
		View picture = screen.findViewById(R.id.image_linear);
		// The picture's source path is printed only when the image area's background is a
		// BitmapDrawable.
		if (picture.getBackground() instanceof BitmapDrawable) {
			System.out.println("Picture: " + shadowOf(((BitmapDrawable) picture.getBackground()).getBitmap())
					.getCreatedFromPath());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: \"" + shadowOf(dialog).getTitle() + "\" \"" + shadowOf(dialog).getMessage()
					+ "\" [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The shadow's text field is read by reflection.
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		System.out.println("Files under " + root + ":");
		for (String path : files(root)) {
			// Cuts off root and the separator after it, so each path is printed relative to root.
			System.out.println("  " + path.substring(root.getPath().length() + 1) + " ("
					+ new File(path).length() + " bytes)");
		}
		System.out.println("Tasks still queued: " + MainService.allTask.size());
	}

	private static List<String> files(File dir) throws Exception {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Sorted, so that two lists taken at different times can be compared with equals
			// whatever order the walk returns.
			return paths.filter(Files::isRegularFile).map(Path::toString).sorted().collect(Collectors.toList());
		}
	}

	private static void visibleTexts(View view, List<String> texts) {
		// isShown is true only when the view and all of its ancestors are visible, and empty texts
		// are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof check is part of the loop condition, so a view that is not a ViewGroup
		// runs the loop zero times and is never cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			visibleTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
