package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obtalor.ers.pentaone.AppStart;

import org.junit.Before;
import org.junit.Test;

/** isAccessible and execExtAPI against a partner app; its "<own package>.extAPI" answer comes back as "_onrecvdata". */
public class ExternalAPITest extends DeviceApiTest {
	private static final String PARTNER = "com.partner.app";

	@Before
	public void partnerInstalled() throws Exception {
		PackageInfo partner = new PackageInfo();
		partner.packageName = PARTNER;
		shadowOf(app.getPackageManager()).installPackage(partner);
		exec("x1", "ExternalAPI", "constructor", "{}");
	}

	@Test
	public void callsThePartnerAndReceivesItsData() throws Exception {
		exec("x1", "ExternalAPI", "isAccessible", "{\"appID\":\"" + PARTNER + "\"}");
		assertEquals("{\"eventid\":\"onsuccess\",\"reason\":\"0\",\"recvid\":\"\",\"recvdata\":\"\"}", event("x1", "_onsuccess", ""));

		exec("x1", "ExternalAPI", "execExtAPI", "{\"recvID\":\"r7\",\"appID\":\"" + PARTNER + "\",\"apiname\":\"getUser\","
				+ "\"params\":\"{}\"}");
		event("x1", "_onsuccess", "\"reason\":\"1\"");
		Intent call = shadowOf(app).getBroadcastIntents().stream().filter(i -> (PARTNER + ".extAPI").equals(i.getAction()))
				.findFirst().get();
		assertEquals(app.getPackageName() + ".extAPI", call.getStringExtra("sender"));
		assertEquals("r7", call.getStringExtra("recvID"));
		assertEquals("getUser", call.getStringExtra("apiname"));

		app.sendBroadcast(new Intent(app.getPackageName() + ".extAPI").putExtra("recvID", "r7").putExtra("recvdata", "kim"));
		AppStart.idle();
		assertEquals("{\"eventid\":\"onrecvdata\",\"reason\":\"1\",\"recvid\":\"r7\",\"recvdata\":\"kim\"}",
				event("x1", "_onrecvdata", ""));
	}

	@Test
	public void missingPartnerIsAnError() throws Exception {
		exec("x1", "ExternalAPI", "isAccessible", "{\"appID\":\"com.absent.app\"}");
		String error = "{\"eventid\":\"onerror\",\"errorcode\":\"1601\",\"errormsg\":\"external module is NOT accessible\"}";
		assertEquals(error, event("x1", "_onerror", ""));
		exec("x1", "ExternalAPI", "execExtAPI", "{\"recvID\":\"r8\",\"appID\":\"com.absent.app\",\"apiname\":\"a\",\"params\":\"\"}");
		AppStart.waitFor(() -> count("x1", "_onerror", "1601") == 2, "the second error");
	}
}
