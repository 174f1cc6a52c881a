package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.StandardObject;
import com.talrifen.plugin.TalrifenPluginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Constructor / method / destroy through execDeviceAPI, the plugin table and plugins.xml, the permission gate. */
public class DispatchTest extends DeviceApiTest {

	@Test
	public void constructorMethodAndDestroyReachThePlugin() throws Exception {
		TalrifenPluginManager plugins = TalrifenPluginManager.getInstance();
		exec("v1", "Vibrator", "constructor", "{}");
		assertTrue(plugins.getPluginObject("v1") instanceof Vibrate);
		exec("so1", "StandardObject", "constructor", "{}"); // registered by res/xml/plugins.xml
		assertTrue(plugins.getPluginObject("so1") instanceof StandardObject);

		exec("v1", "Vibrator", "stop", "{}");
		event("v1", "_onstop", "{}");
		exec("v1", "Vibrator", "destroy", "{}");
		assertNull(plugins.getPluginObject("v1"));
	}

	@Test
	public void grantRunsTheRequestThatWaitedForIt() throws Exception {
		ShadowActivity.PermissionsRequest request = askForCall();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);

		AppStart.answerPermissions(runtime, true);
		Intent call = started(Intent.ACTION_CALL);
		assertEquals("tel:0212345678", call.getDataString());
	}

	@Test
	public void denialRunsNothing() throws Exception {
		askForCall();
		AppStart.answerPermissions(runtime, false);
		assertEquals("require permission : " + Manifest.permission.CALL_PHONE, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private ShadowActivity.PermissionsRequest askForCall() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		exec("c1", "Call", "constructor", "{}");
		ShadowActivity.PermissionsRequest before = shadowOf(runtime).getLastRequestedPermission();
		exec("c1", "Call", "sendCall", "{\"telNo\":\"0212345678\",\"bAuto\":true}");
		AppStart.waitFor(() -> shadowOf(runtime).getLastRequestedPermission() != before, "the permission request");
		while (shadowOf(app).getNextStartedActivity() != null) {
			// drops what the start left; nothing may follow until the answer
		}
		return shadowOf(runtime).getLastRequestedPermission();
	}
}
