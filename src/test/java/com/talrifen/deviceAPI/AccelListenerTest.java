package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/** One accelerometer reading, a watch until stopped, and the checks of interval and accuracy. */
public class AccelListenerTest extends DeviceApiTest {

	@Test
	public void readsOnceAndWatchesUntilStopped() throws Exception {
		ShadowSensorManager sensors = shadowOf(runtime.getSystemService(SensorManager.class));
		Sensor accelerometer = runtime.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		exec("a1", "Acceleration", "constructor", "{}");

		exec("a1", "Acceleration", "getCurrentAcceleration", "{\"Accuracy\":\"2\"}");
		AppStart.waitFor(() -> !sensors.getListeners().isEmpty(), "the accelerometer listener");
		shake(sensors, accelerometer);
		JSONObject reading = json("a1", "_onrecvsuccess", "zpos");
		assertEquals(1.962, Double.parseDouble(reading.getString("zpos").trim()), 1e-3);
		assertEquals(2, reading.getInt("accuracy"));
		assertTrue(sensors.getListeners().isEmpty());

		exec("a1", "Acceleration", "watchStart", "{\"IntervalTime\":\"0\",\"Accuracy\":\"3\"}");
		AppStart.waitFor(() -> !sensors.getListeners().isEmpty(), "the watch");
		shake(sensors, accelerometer);
		shake(sensors, accelerometer);
		AppStart.waitFor(() -> count("a1", "_onrecvsuccess", "") == 3, "two readings of the watch");
		exec("a1", "Acceleration", "watchStop", "{}");
		AppStart.waitFor(() -> sensors.getListeners().isEmpty(), "the end of the watch");
	}

	@Test
	public void badIntervalOrAccuracyIsAnError() throws Exception {
		exec("a1", "Acceleration", "constructor", "{}");
		exec("a1", "Acceleration", "watchStart", "{\"IntervalTime\":\"518400001\",\"Accuracy\":\"0\"}");
		event("a1", "_onrecverror", "\"errorcode\":\"5000\"");
		exec("a1", "Acceleration", "watchStart", "{\"IntervalTime\":\"1000\",\"Accuracy\":\"4\"}");
		event("a1", "_onrecverror", "\"errorcode\":\"5001\"");
	}

	private static void shake(ShadowSensorManager sensors, Sensor accelerometer) throws InterruptedException {
		Thread.sleep(5); // readings are taken at most once a millisecond
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(System.nanoTime()).build());
	}
}
