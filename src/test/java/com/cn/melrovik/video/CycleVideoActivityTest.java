/*
 * Drives CycleVideoActivity through Robolectric's media player shadow. The tests check that it
 * loops over its path list, reports each play as an event, skips unreadable files, closes when
 * nothing is left, and releases and restarts its player with the surface. Each test registers 1000
 * ms of fake media per path and starts the activity with PATHS and Index 0. It then hands the
 * activity a created surface, and playToEnd stands in for the host for each file.
 */
package com.cn.melrovik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cn.melrovik.Host;
import com.cn.melrovik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CycleVideoActivityTest {
	private File root;
	/**
	 * Every MediaPlayer the activity creates, in creation order; the last one is the player
	 * currently in use.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		root = Host.mountStorage();
		// This listener is what fills players, so it has to be set before any activity is built.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private String video(String name) throws Exception {
		String path = Host.file(root, "视频", name);
		// 1000 ms of media with no preparation delay for this path, so the looper advance in
		// playToEnd reaches its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return path;
	}

	/** The host: the file is prepared, its size known, and it plays to its end. */
	private MediaPlayer playToEnd(CycleVideoActivity activity) {
		MediaPlayer player = players.get(players.size() - 1);
		shadowOf(player).invokePreparedListener();
		// The size callback is called directly; together with the prepared callback it has to
		// leave the player playing, as the next line asserts.
		activity.onVideoSizeChanged(player, 640, 360);
		assertTrue(player.isPlaying());
		// Advancing the looper by the full 1000 ms duration lets the shadow complete playback, so
		// the activity moves on to its next path.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return player;
	}

	private DataSource source(MediaPlayer player) {
		return shadowOf(player).getDataSource();
	}

	/** The host: the window creates (or destroys) the activity's surface. */
	private void surface(CycleVideoActivity activity, boolean created) {
		SurfaceView view = activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The loop runs over a copy so that callbacks which change the holder's list during the
		// loop don't break the iteration.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private CycleVideoActivity play(String... paths) {
		Intent intent = new Intent().putExtra("Index", 0)
				.putStringArrayListExtra("PATHS", new ArrayList<String>(Arrays.asList(paths)));
		CycleVideoActivity activity = Robolectric.buildActivity(CycleVideoActivity.class, intent).setup().get();
		surface(activity, true);
		return activity;
	}

	@Test
	public void playsAllVideosInALoopSkippingDownloadsAndReportsEachPlay() throws Exception {
		// A .temp file in the folder must not end up in the list FetchVideo builds.
		Host.file(root, "视频", "c.temp");
		String a = video("a.mp4");
		String b = video("b.mp4");
		Host.mediaStore(a, b);
		// Events are cleared first, so the count below reflects only this activity's plays.
		Host.clearEvents();
		Intent intent = new Intent().putExtra("Index", 0)
				.putStringArrayListExtra("PATHS", FetchVideo.fetch(RuntimeEnvironment.getApplication()).pathList);

		CycleVideoActivity activity = Robolectric.buildActivity(CycleVideoActivity.class, intent).setup().get();
		SurfaceView view = activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}

		assertEquals(DataSource.toDataSource(a), source(playToEnd(activity)));
		assertEquals(1, Host.events("playVideoa.mp4"));
		assertEquals(DataSource.toDataSource(b), source(playToEnd(activity)));
		// After b ends, the newest player is on a again, which shows the loop wraps to the first
		// path.
		assertEquals(DataSource.toDataSource(a), source(players.get(players.size() - 1)));

		// A tap on the video view closes the activity.
		view.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closesWhenTheFolderIsEmptiedBeforeTheLoopWraps() throws Exception {
		String a = video("a.mp4");
		Host.mediaStore(a);
		CycleVideoActivity activity = play(a);
		// With the file gone and the media store empty, the activity finds nothing to play when it
		// wraps back to a, so it finishes.
		new File(a).delete();
		Host.mediaStore();
		playToEnd(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void skipsAnUnreadableVideoAndClosesWhenNoneCanBeRead() throws Exception {
		String a = video("a.mp4");
		String b = video("b.mp4");
		Host.mediaStore(a, b);
		ShadowMediaPlayer.addException(DataSource.toDataSource(a), new IOException("unreadable"));
		// Preparing a throws, so the activity goes on to b, which plays.
		assertEquals(DataSource.toDataSource(b), source(playToEnd(play(a, b))));

		ShadowMediaPlayer.addException(DataSource.toDataSource(b), new IOException("unreadable"));
		// When every path throws, the activity finishes straight after starting.
		assertTrue(play(a, b).isFinishing());
	}

	@Test
	public void screenOffReleasesThePlayerAndScreenOnPlaysAgain() throws Exception {
		String a = video("a.mp4");
		Host.mediaStore(a);
		CycleVideoActivity activity = play(a);
		MediaPlayer first = players.get(0);
		shadowOf(first).invokePreparedListener();
		activity.onVideoSizeChanged(first, 640, 360);

		// Destroying the surface has to release the first player, which shows as the END state.
		// Creating the surface again starts a new player on the same path.
		surface(activity, false);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		surface(activity, true);
		assertEquals(DataSource.toDataSource(a), source(playToEnd(activity)));
	}
}
