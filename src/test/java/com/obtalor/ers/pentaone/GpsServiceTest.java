package com.obtalor.ers.pentaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obtalor.ers.pentaone.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import stubs.server.ServerStandIn;

/** Location tracking and the order events: GpsService as the script's session starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

	private static final String ORDER = "{\"sReceptionNumber\":\"R100\",\"sGoOrderNumber\":\"G200\"}";

	@Test
	public void fixesAndOrderEventsArePosted() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		BaseApplication app = (BaseApplication) runtime.getApplication();
		Script.call("callMethodSetLogin", "{\"sEngineerCode\":\"E01\",\"sEngineerName\":\"Kim\",\"sPartnerCode\":\"P01\",\"sPartnerName\":\"Partner\"}");
		ServiceController<GpsService> service = run(shadowOf(app).getNextStartedService());

		Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals("[" + runtime.getString(R.string.app_name) + "] 앱이 실행 중 입니다.", shadowOf(foreground).getContentTitle());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(runtime.getSystemService(LocationManager.class)).simulateLocation(fix);
		Map<String, String> tracking = post("saveGoingTracking", "gps_send", ServerStandIn.OK);
		assertEquals("E01/G/126.978/37.5665/0.0", tracking.get("engineerCode") + "/" + tracking.get("gpsStat") + "/"
				+ tracking.get("xPoint") + "/" + tracking.get("yPoint") + "/" + tracking.get("sumDistance"));
		assertEquals(tracking.get("takeDate"), tracking.get("takeDay") + tracking.get("takeTime"));
		assertEquals("37.5665|126.978", Script.call("callMethodGetLastLocation", "{}").getString("returnvalue"));

		String[][] events = {{"callMethodStartGoOrder", "saveStartGoOrder", "start_go_order"},
				{"callMethodArriveGoOrder", "saveArriveGoOrder", "arrive_go_order"}, {"callMethodFinishGoOrder", "saveFinishGoOrder", "finish_go_order"}};
		for (String[] event : events) {
			Script.call(event[0], ORDER);
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			Map<String, String> order = post(event[1], event[2], ServerStandIn.OK);
			assertEquals("R100/G200/E01/126.978", order.get("receptionNumber") + "/" + order.get("goOrderNumber") + "/"
					+ order.get("engineerCode") + "/" + order.get("xPoint"));
		}
		assertEquals("", app.getNowReceptionNumber() + app.getNowGoOrderNumber());
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent("GPS_SERVICE_ACTION")).isEmpty());
	}

	@Test
	public void aServerErrorCodeReachesTheBroadcast() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		Script.call("callMethodStartGoOrder", ORDER);
		run(shadowOf(runtime.getApplication()).getNextStartedService());
		assertEquals("", post("saveStartGoOrder", "start_go_order", ServerStandIn.NO_ENGINEER).get("engineerCode"));
	}

	@Test
	public void aGpsFixIsTrackedWithTheNetworkProviderOff() throws Exception {
		TalrifenActivityExt runtime = Script.start();
		Script.call("callMethodSetLogin", "{\"sEngineerCode\":\"E01\",\"sEngineerName\":\"Kim\",\"sPartnerCode\":\"P01\",\"sPartnerName\":\"Partner\"}");
		LocationManager locations = runtime.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		run(shadowOf(runtime.getApplication()).getNextStartedService());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		assertEquals("E01", post("saveGoingTracking", "gps_send", ServerStandIn.OK).get("engineerCode"));
	}

	private static ServiceController<GpsService> run(Intent start) {
		assertEquals(GpsService.class.getName(), start.getComponent().getClassName());
		return Robolectric.buildService(GpsService.class, start).create().startCommand(0, 1);
	}

	/** Waits for the post and for the broadcast of its answer, which must carry the given result code. */
	private static Map<String, String> post(String api, String type, int resultCode) {
		AppStart.waitFor(() -> broadcast(type) != null, "the " + type + " broadcast");
		assertEquals(resultCode, broadcast(type).getIntExtra("rtn_cd", -1));
		List<ServerStandIn.Post> posts = AppStart.server().posts();
		ServerStandIn.Post post = posts.get(posts.size() - 1);
		assertEquals(api, post.api());
		return post.fields();
	}

	private static Intent broadcast(String type) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("GPS_SERVICE_ACTION".equals(intent.getAction()) && type.equals(intent.getStringExtra("type"))) {
				return intent;
			}
		}
		return null;
	}
}
