package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtalor.ers.pentaone.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** isReachable against the server stand-in and an unreachable URL; watchStart / watchStop. */
public class NetworkCheckTest extends DeviceApiTest {

	@Test
	public void reachableServerAndUnreachableUrl() throws Exception {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE"); // a device's network has its type's name
		shadowOf(runtime.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
		exec("n1", "Network", "constructor", "{}");
		String page = AppStart.server().url().substring("http://".length()) + "start_android.json";
		exec("n1", "Network", "isReachable", "{\"url\":\"" + page + "\"}");
		event("n1", "_onrecvsuccess", "\"availabletype\":1");

		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		exec("n1", "Network", "isReachable", "{\"url\":\"http://localhost:" + closed + "/\"}");
		event("n1", "_onrecverror", "{\"errorcode\":\"6001\",\"errormsg\":\"Not Reachable\"}");
	}

	@Test
	public void watchReportsTheConnectionTypeUntilStopped() throws Exception {
		shadowOf(runtime.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		exec("n1", "Network", "constructor", "{}");
		exec("n1", "Network", "watchStart", "{\"target\":\"50\"}");
		event("n1", "_onrecvsuccess", "\"availabletype\":2");
		AppStart.waitFor(() -> count("n1", "_onrecvsuccess", "") >= 2, "a second check");

		exec("n1", "Network", "watchStop", "{}");
		AppStart.idle();
		long stopped = count("n1", "_onrecvsuccess", "");
		Thread.sleep(300);
		assertEquals(stopped, count("n1", "_onrecvsuccess", ""));
	}
}
