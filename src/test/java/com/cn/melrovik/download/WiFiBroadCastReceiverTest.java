/*
 * Feeds Wi-Fi state-change broadcasts straight into WiFiBroadCastReceiver and checks the shared
 * MainService task queue. A connected state queues tasks with ids 10, 1, 3 and 5 in that order and
 * records a WIFI_time event; a disconnected state empties the queue again. The queue and the event
 * log are static, so both are cleared first to keep earlier tests from leaking into the counts.
 */
package com.cn.melrovik.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cn.melrovik.Host;
import com.cn.melrovik.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiBroadCastReceiverTest {

	/**
	 * Builds a Wi-Fi NetworkInfo whose detailed state has the same name as the plain state and
	 * delivers it in the networkInfo extra of a STATE_CHANGE intent, calling onReceive directly
	 * rather than broadcasting.
	 */
	private static void wifiChanged(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		new WiFiBroadCastReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", info));
	}

	@Test
	public void connectedQueuesTheSyncAndRecordsTheFirstConnectionDisconnectedClearsTheQueue() throws Exception {
		MainService.allTask.clear();
		Host.clearEvents();
		wifiChanged(NetworkInfo.State.CONNECTED);
		List<Integer> ids = new ArrayList<Integer>();
		for (Task t : MainService.allTask) {
			ids.add(t.taskID);
		}
		// Order matters here: the queue must hold exactly these four ids in this order, with no
		// duplicates.
		assertEquals(Arrays.asList(10, 1, 3, 5), ids);
		assertEquals(1, Host.events("WIFI_time"));

		wifiChanged(NetworkInfo.State.DISCONNECTED);
		assertTrue(MainService.allTask.isEmpty());
	}
}
