package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.obtalor.ers.pentaone.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** play vibrates the delay list turn times (or until stopped) after "_onplay"; stop cancels it, "_onstop". */
public class VibrateTest extends DeviceApiTest {

	@Test
	public void playsThePatternAndStops() throws Exception {
		ShadowVibrator vibrator = shadowOf(runtime.getSystemService(Vibrator.class));
		exec("v1", "Vibrator", "constructor", "{}");
		exec("v1", "Vibrator", "play", "{\"turn\":\"2\",\"delay\":\"100,200\"}");
		event("v1", "_onplay", "{}");
		AppStart.waitFor(() -> vibrator.getPattern() != null, "the vibration");
		assertArrayEquals(new long[] {100, 200, 100, 200}, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());

		exec("v1", "Vibrator", "stop", "{}");
		event("v1", "_onstop", "{}");
		assertTrue(vibrator.isCancelled());

		exec("v1", "Vibrator", "play", "{\"turn\":\"0\",\"delay\":\"0,300\"}");
		AppStart.waitFor(() -> vibrator.getRepeat() == 0, "a vibration repeated until stopped");
		assertArrayEquals(new long[] {0, 300}, vibrator.getPattern());
	}
}
