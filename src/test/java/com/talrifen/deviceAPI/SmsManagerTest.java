package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.ServiceState;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.HexFormat;

/** Received SMS through the relay receiver, the message list, sending through the messaging app, delete. */
public class SmsManagerTest extends DeviceApiTest {
	/** An SMS-DELIVER from +821012345678 saying "hi". */
	private static final String PDU = "00040C9128012143658700004221710100000002E834";

	@Before
	public void smsStore() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
				Manifest.permission.RECEIVE_SMS);
		exec("s1", "Sms", "constructor", "{}");
	}

	@Test
	public void receivedMessageReachesTheEngine() throws Exception {
		exec("s1", "Sms", "recvStart", "{}");
		String relay = app.getPackageName() + ".SMS_RECEIVED";
		AppStart.waitFor(() -> shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getIntentFilter().hasAction(relay)), "the SMS receiver");
		Uri stored = store("content://sms/inbox", "+821012345678", "hi", 1);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {HexFormat.of().parseHex(PDU)}).putExtra("format", "3gpp"));

		JSONObject message = json("s1", "_onrecvmessage", "smsid");
		assertEquals("+821012345678", message.getString("phonenumber"));
		assertEquals("hi", message.getString("message"));
		assertEquals(String.valueOf(ContentUris.parseId(stored)), message.getString("smsid"));
	}

	@Test
	public void listsAndDeletesMessages() throws Exception {
		store("content://sms", "+8210111", "in", 1);
		long sent = ContentUris.parseId(store("content://sms", "+8210222", "out", 2));
		store("content://sms", "+8210333", "draft", 3);
		exec("s1", "Sms", "readMessageList", "{}");
		JSONArray list = new JSONArray(event("s1", "_onreadmessagelist", ""));
		assertEquals(2, list.length());
		assertEquals("receive", new JSONObject(list.getString(0)).getString("type"));
		assertEquals("out", new JSONObject(list.getString(1)).getString("message"));

		exec("s1", "Sms", "deleteMessage", "{\"id\":" + sent + "}");
		assertEquals("{\"smsid\":" + sent + ",\"phonenumber\":\"+8210222\",\"message\":\"out\"}",
				event("s1", "_ondeletemessage", ""));
		exec("s1", "Sms", "deleteMessage", "{\"id\":" + sent + "}");
		event("s1", "_onerror", "\"errorcode\":\"2000\"");
	}

	@Test
	public void sendMessageGoesThroughTheMessagingApp() throws Exception {
		exec("s1", "Sms", "sendMessage", "{\"number\":\"01012345678\",\"msg\":\"hello\"}");
		Intent send = started(Intent.ACTION_SENDTO);
		assertEquals("smsto:01012345678", send.getDataString());
		assertEquals("hello", send.getStringExtra("sms_body"));

		long id = ContentUris.parseId(store("content://sms/sent", "01012345678", "hello", 2)); // the app has sent it
		assertEquals("{\"smsid\":\"" + id + "\",\"message\":\"hello\",\"phonenumber\":\"01012345678\"}",
				event("s1", "_onsendmessage", ""));
	}

	@Test
	public void airplaneModeAndUnsupportedPhoneAreErrors() throws Exception {
		app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", ServiceState.STATE_POWER_OFF));
		AppStart.idle();
		exec("s1", "Sms", "sendMessage", "{\"number\":\"01012345678\",\"msg\":\"hello\"}");
		event("s1", "_onerror", "\"errorcode\":\"2001\",\"errormsg\":\"Sending SMS Failure\"");

		ShadowBuild.setModel("SM-T500");
		exec("s2", "Sms", "constructor", "{}");
		exec("s2", "Sms", "readMessageList", "{}");
		event("s2", "_onerror", "{\"errorcode\":\"2002\",\"errormsg\":\"The phone does not support.\"}");
	}

	private Uri store(String uri, String address, String body, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", 0L);
		return app.getContentResolver().insert(Uri.parse(uri), values);
	}
}
