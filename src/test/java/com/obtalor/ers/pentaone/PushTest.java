package com.obtalor.ers.pentaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrifen.TalrifenActivity;
import com.talrifen.notification.TalrifenNotificationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Push through the Firebase stand-in: the engine's events, the app's notification and its popup state. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String EVENT = "SendApplicationEvent on_fire_onnotification ";

	@Test
	public void aPushInTheBackgroundFeedsThePopupStateAndSound() throws Exception {
		Script.start();
		BaseApplication app = (BaseApplication) AppStart.runtime().getApplication();
		Script.call("callMethodSetLogin", "{\"sEngineerCode\":\"E01\",\"sEngineerName\":\"Kim\",\"sPartnerCode\":\"P01\",\"sPartnerName\":\"Partner\"}");
		assertEquals("false", value("callMethodIsPushPopup"));

		AppStart.runtimeController().pause();
		push("type", "1", "key", "K9", "title", "출동 요청", "body", "서울시 중구", "msg", "긴급");
		AppStart.waitFor(() -> app.mp != null && app.mp.isPlaying(), "the alert sound");
		MediaPlayer sound = app.mp;
		AppStart.runtimeController().resume();
		assertEquals("true", value("callMethodIsPushPopup"));
		assertEquals("0|1|K9|출동 요청|서울시 중구|긴급|E01", value("callMethodGetPushParm"));

		Script.send("callMethodStopPushSound", "{}");
		AppStart.waitFor(() -> shadowOf(sound).getState() == ShadowMediaPlayer.State.END && app.mp == null, "the sound released");
		assertEquals("succes", value("callMethodClearPushParm"));
		assertEquals("false", value("callMethodIsPushPopup"));
		assertEquals("0||||||E01", value("callMethodGetPushParm"));
	}

	@Test
	public void pushesReachTheEngineInFrontAndThroughTheNotification() throws Exception {
		TalrifenActivityExt runtime = AppStart.runtime();
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertTrue(AppStart.engine().stream().anyMatch(line -> line.equals("SendSystemEvent _setNotificationToken " + token)
				|| line.startsWith(EVENT) && line.contains("\"reason\":100") && line.contains(token)));
		Script.start();

		push("title", "앞", "body", "b1");
		assertEquals("앞", event().getJSONObject("messages").getString("title"));
		NotificationManager notifications = runtime.getSystemService(NotificationManager.class);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		AppStart.runtimeController().pause();
		AppStart.mark();
		push("title", "뒤", "body", "b2");
		AppStart.waitFor(() -> shadowOf(notifications).getNotification(0) != null, "the notification");
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("뒤", shadowOf(notification).getContentTitle());
		assertEquals("b2", shadowOf(notification).getContentText());
		assertTrue(AppStart.engine().stream().noneMatch(line -> line.startsWith(EVENT)));

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TalrifenActivityExt.class.getName(), tap.getComponent().getClassName());
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, runtime.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
		AppStart.runtimeController().newIntent(tap).resume();
		assertEquals("뒤", event().getJSONObject("messages").getString("title"));
		assertSame(runtime, TalrifenActivity.getInstance());
	}

	@Test
	public void closingTheRuntimeReleasesTheSoundForGood() {
		BaseApplication app = (BaseApplication) AppStart.runtime().getApplication();
		MediaPlayer sound = app.getMp();
		AppStart.runtimeController().pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertNotSame(sound, app.getMp());
	}

	/** Delivers a data message to the app's messaging service, as Firebase does. */
	private static void push(String... data) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
		for (int i = 0; i < data.length; i += 2) {
			message.putExtra(data[i], data[i + 1]);
		}
		Robolectric.buildService(TalrifenNotificationService.class, message).create().startCommand(0, 1);
	}

	/** The message event the engine got since the mark, which must have reason 200. */
	private static JSONObject event() throws Exception {
		JSONObject event = new JSONObject(AppStart.engine(EVENT).substring(EVENT.length()));
		assertEquals(200, event.getInt("reason"));
		return event;
	}

	private static String value(String serviceId) throws Exception {
		JSONObject reply = Script.call(serviceId, "{}");
		assertEquals(0, reply.getInt("reason"));
		return reply.getString("returnvalue");
	}
}
