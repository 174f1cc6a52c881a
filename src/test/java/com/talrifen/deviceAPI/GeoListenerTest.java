package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

/** getCurrentPosition and watchStart / watchStop report fixes; GPS off is 4003, no fix in time is 4002. */
public class GeoListenerTest extends DeviceApiTest {
	private ShadowLocationManager gps;

	@Before
	public void gpsOn() throws Exception {
		gps = shadowOf(runtime.getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		exec("g1", "Geolocation", "constructor", "{}");
	}

	@Test
	public void currentPositionReportsTheFix() throws Exception {
		long timers = timerThreads();
		exec("g1", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"0\",\"Timeout\":\"10000\"}");
		AppStart.waitFor(() -> !gps.getLocationUpdateListeners().isEmpty(), "the location request");
		gps.simulateLocation(fix(37.5665, 126.978));
		JSONObject position = json("g1", "_onrecvsuccess", "coords");
		assertEquals(37.5665, position.getJSONObject("coords").getDouble("latitude"), 1e-6);
		assertEquals(126.978, position.getJSONObject("coords").getDouble("longitude"), 1e-6);
		assertEquals("1", position.getString("sourcetype"));
		AppStart.waitFor(() -> gps.getLocationUpdateListeners().isEmpty(), "the end of the request");
		AppStart.waitFor(() -> timerThreads() <= timers, "the request's timer thread to end");
	}

	@Test
	public void gpsOffAndTimeoutAreErrors() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		exec("g1", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"0\",\"Timeout\":\"1500\"}");
		event("g1", "_onrecverror", "\"errorcode\":4003");

		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		long start = System.currentTimeMillis();
		exec("g1", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"0\",\"Timeout\":\"1500\"}");
		event("g1", "_onrecverror", "\"errorcode\":4002");
		long took = System.currentTimeMillis() - start;
		assertTrue("timed out after " + took + " ms", took >= 1500 && took < 3000);
	}

	@Test
	public void watchReportsFixesUntilStopped() throws Exception {
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.1, 129.0));
		exec("g1", "Geolocation", "watchStart", "{\"IntervalTime\":\"100\",\"Accuracy\":\"0\"}");
		event("g1", "_onrecvsuccess", "\"latitude\":35.1");
		AppStart.waitFor(() -> !gps.getLocationUpdateListeners().isEmpty(), "the location request");
		gps.simulateLocation(fix(36.2, 127.5));
		event("g1", "_onrecvsuccess", "\"latitude\":36.2");

		exec("g1", "Geolocation", "watchStop", "{}");
		AppStart.waitFor(() -> gps.getLocationUpdateListeners().isEmpty(), "the end of the watch");
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
