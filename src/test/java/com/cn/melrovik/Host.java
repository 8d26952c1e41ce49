package com.cn.melrovik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.cn.melrovik.service.MainService;
import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.cfg.CfgObject;
import com.zaltavia.statistics.database.LocalDatabaseHelper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * The host's part in the tests: mounted storage with the app's folders, the MediaStore video
 * table, Wi-Fi state, and a look at what the statistics library stored.
 */
public class Host {

	/** Mounts external storage and returns 零售演示 with its 视频 and 图片 folders. */
	public static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(Environment.getExternalStorageDirectory(), "零售演示");
		new File(root, "视频").mkdirs();
		new File(root, "图片").mkdirs();
		return root;
	}

	public static String file(File root, String folder, String name) throws IOException {
		File f = new File(new File(root, folder), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(name.getBytes("UTF-8"));
		out.close();
		return f.getAbsolutePath();
	}

	/** The MediaStore with these videos indexed (none: an empty table). */
	public static void mediaStore(String... videoPaths) {
		VideoTable.rows.clear();
		for (String path : videoPaths) {
			VideoTable.rows.add(path);
		}
		Robolectric.setupContentProvider(VideoTable.class, MediaStore.AUTHORITY);
	}

	public static void wifi(boolean connected) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(wifi);
		}
	}

	/** The app's own services started so far (the statistics library's bind is left out). */
	public static List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null) {
				names.add(intent.getComponent().getClassName());
			}
		}
		return names;
	}

	/** Forgets the events stored so far; the library's database outlives a test. */
	public static void clearEvents() {
		LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.delete(LocalDatabaseHelper.getEventUri(), null, null);
	}

	/** How many events with this id the statistics library has stored, waiting up to 5 s. */
	public static int events(String eventId) throws InterruptedException {
		int count = 0;
		for (int i = 0; i < 50 && count == 0; i++) {
			Thread.sleep(100);
			Cursor c = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
					.query(LocalDatabaseHelper.getEventUri(), null, "event_id=?", new String[] { eventId }, null);
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/** The ids of the events the statistics library holds now, in row order. */
	public static List<String> eventIds() {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = LocalDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.query(LocalDatabaseHelper.getEventUri(), null, null, null, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(cursor.getColumnIndex("event_id")));
		}
		cursor.close();
		return ids;
	}

	/** Makes the statistics library start a new day, with its daily counts at zero. */
	public static void startNewDay() {
		LocalPreferenceManager prefs = ZaltaViaManager.getInstance(RuntimeEnvironment.getApplication())
				.getLocalPreferenceManager();
		try {
			Field preferences = LocalPreferenceManager.class.getDeclaredField("mPreferences");
			preferences.setAccessible(true);
			((SharedPreferences) preferences.get(prefs)).edit().putLong("date_today", 0).commit();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		prefs.resetAllDataInfoIfNextDay();
	}

	/** Stores these upload rules (version 1, Wi-Fi cap 100000) and has the library read them. */
	public static void statsCfg(int minGprs, int maxGprs, int maxTable, int enableActivity) {
		ZaltaViaManager manager = ZaltaViaManager.getInstance(RuntimeEnvironment.getApplication());
		CfgObject cfg = new CfgObject();
		cfg.setVersionNum(1);
		cfg.setMaxWifiUploadSize(100000);
		cfg.setMinGprsUploadSize(minGprs);
		cfg.setMaxGprsUploadSize(maxGprs);
		cfg.setMaxTableNumber(maxTable);
		cfg.setEnableStatisticsActivity(enableActivity);
		manager.getLocalPreferenceManager().updateCfg(cfg);
		manager.getDataManager().getUploadCfg();
	}

	/**
	 * A test's stand-in content server at the manifest's address, serving fresh folders videos,
	 * images and apks; MainService's queue and screen list start empty, its service ends with the test.
	 */
	public static class Server extends TemporaryFolder {
		private ContentServer server;
		private ServiceController<MainService> service;

		@Override
		protected void before() throws Throwable {
			super.before();
			MainService.allTask.clear();
			MainService.allActivity.clear();
			for (String d : new String[] { "videos", "images", "apks" }) {
				new File(getRoot(), d).mkdir();
			}
			long end = System.currentTimeMillis() + 60000;
			while (server == null) {
				try { // the manifest's port: another suite running at the same time may hold it
					server = ContentServer.start(8090, new File(getRoot(), "videos"),
							new File(getRoot(), "images"), new File(getRoot(), "apks"), 2);
				} catch (BindException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
		}

		public File put(String path, byte[] content) throws IOException {
			return Files.write(new File(getRoot(), path).toPath(), content).toFile();
		}

		public MainService service() {
			service = Robolectric.buildService(MainService.class).create();
			return service.get();
		}

		public void stop() {
			server.stop();
		}

		@Override
		protected void after() {
			if (service != null) {
				service.destroy();
			}
			server.stop();
			MainService.allTask.clear();
			super.after();
		}
	}

	/** Runs the main looper until done holds; fails after the given seconds. */
	public static void until(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not done within " + seconds + " s");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static class VideoTable extends ContentProvider {
		static final List<String> rows = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				String path = rows.get(i);
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					if (MediaStore.Video.Media._ID.equals(projection[c])) {
						row[c] = i + 1;
					} else if (MediaStore.Video.Media.DATA.equals(projection[c])) {
						row[c] = path;
					} else {
						row[c] = new File(path).getName();
					}
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
