package com.obtalor.ers.pentaone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launch gate, IntroActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

	@Test
	public void gateReachesMainActivityWithServerGpsCycle() {
		AppStart.settings("1.0", "45.0");
		IntroActivity intro = AppStart.launch();
		assertEquals(100, shadowOf(intro).getLastRequestedPermission().requestCode);
		AppStart.answerPermissions(intro, true);

		assertNotNull(AppStart.next(intro, MainActivity.class).get());
		assertTrue(intro.isFinishing());
		assertEquals(45000, ((BaseApplication) intro.getApplication()).getGpsUpdatedTimeDefault());
	}

	@Test
	public void serverVersionStopsTheGate() {
		AppStart.settings("9999.0", "30.0");
		IntroActivity intro = AppStart.launch();
		assertEquals(intro.getString(R.string.title_server_maintainance), title());
		assertNull(shadowOf(intro).getLastRequestedPermission());

		AppStart.settings("20.0", "30.0");
		intro = AppStart.launch();
		assertEquals(intro.getString(R.string.msg_update_app_title), title());
		assertNull(shadowOf(intro).getLastRequestedPermission());
	}

	@Test
	public void deniedPermissionShowsDeniedDialog() {
		IntroActivity intro = AppStart.launch();
		AppStart.answerPermissions(intro, false);

		assertEquals(intro.getString(R.string.msg_reqeust_permission_alert_title), title());
		assertFalse(intro.isFinishing());
	}

	private static String title() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString();
	}
}
