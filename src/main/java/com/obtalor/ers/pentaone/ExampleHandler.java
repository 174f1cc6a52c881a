/*
 * Receives push callbacks from the notification library. Errors, raw messages and registration
 * changes are only logged, while notify turns a message into a system notification. notify first
 * makes sure the default channel exists on Android O and later. It then builds a notification
 * whose tap opens the runtime activity with the message data. Finally it stores the message fields
 * in the CONFIG preferences with a popup flag and starts the shared alert sound from
 * BaseApplication.
 */
package com.obtalor.ers.pentaone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obtalor.ers.pentaone.utils.Prefs;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.notification.TalrifenNotificationMessage;

public class ExampleHandler implements TalrifenNotificationHandler {

	@Override
	public void error(TalrifenNotificationException e) {

		Log.e("DefaultHandler", "error: " + e.getLocalizedMessage(), e);
	}

	@Override
	public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException {

		Log.d("DefaultHandler", "message: message -> " + message.toJSONString());
	}

	@Override
	public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {
		final NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26. The channel is created on the first push and reused
		// later, because getNotificationChannel returns it once it exists. The builder below must
		// use this same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String talrifenId = "talrifen_default_channel_id";
			String talrifenName = "talrifen_default_channel_name";

			NotificationChannel channel = notiManager.getNotificationChannel(talrifenId);
			if (channel == null) {
				channel = new NotificationChannel(talrifenId, talrifenName, NotificationManager.IMPORTANCE_DEFAULT);
				notiManager.createNotificationChannel(channel);
			}
		}

		// The running runtime (singleTop) takes the tap through onNewIntent.
		Intent intent = new Intent(context, TalrifenActivityExt.class);
		intent.setAction("OPEN_TALRIFEN_ACTIVITY");
		// Copies every message field into the intent, so the opened activity can read them as
		// extras.
		intent.putExtras(message.toBundle());

		// Request code 0 with FLAG_UPDATE_CURRENT makes each new push overwrite the extras of the
		// one pending intent instead of creating a separate one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "talrifen_default_channel_id");
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);

		// The title falls back from alert, to title, to message. For example, a push that carries
		// only "message" uses that text for both the title and the body.
		String title = message.getMessages().get("alert");
		title = title == null ? message.getMessages().get("title") : title;
		title = title == null ? message.getMessages().get("message") : title;

		if (title != null)
			mBuilder.setContentTitle(title);

		String content = message.getMessages().get("body");
		content = content == null ? message.getMessages().get("message") : content;

		if (content != null)
			mBuilder.setContentText(content);

		// With neither body nor message present, the expanded view shows "......" while the
		// collapsed text stays unset.
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content == null ? "......" : content));

		String badge = message.getMessages().get("badge");
		if (badge != null) {
			try {
				// A badge that is not numeric is ignored, and the notification count stays unset.
				mBuilder.setNumber(Integer.parseInt(badge));
			} catch (NumberFormatException e) {
			}
		}

		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setContentIntent(pendingIntent);

		// The id is fixed at 0, so each new push replaces the previous notification rather than
		// adding another.
		notiManager.notify(0, mBuilder.build());

		// The popup state and the alert sound that StandardObject answers from and stops.
		Prefs prefs = new Prefs(context);
		prefs.setStringPref("CONFIG", "PUSH_PARAM_TYPE", message.getMessages().get("type"));
		prefs.setStringPref("CONFIG", "PUSH_PARAM_KEY", message.getMessages().get("key"));
		prefs.setStringPref("CONFIG", "PUSH_PARAM_TITLE", message.getMessages().get("title"));
		prefs.setStringPref("CONFIG", "PUSH_PARAM_BODY", message.getMessages().get("body"));
		prefs.setStringPref("CONFIG", "PUSH_PARAM_MSG", message.getMessages().get("msg"));
		prefs.setBooleanPref("CONFIG", "IS_PUSH_POPUP", true);
		// Relies on the application class being BaseApplication. Every push plays through that one
		// shared player instance.
		MediaPlayer mp = ((BaseApplication) context.getApplicationContext()).getMp();
		if (mp != null) {
			mp.start();
		}
	}

	@Override
	public void registered(String regId) throws TalrifenNotificationException {

		Log.d("DefaultHandler", "registerd: regId = \"" + regId + "\"");
	}

	@Override
	public void unregistered(String regId) throws TalrifenNotificationException {

		Log.d("DefaultHandler", "unregistered: regId = \"" + regId + "\"");
	}

}
