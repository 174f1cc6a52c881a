/*
 * Implements the handler callbacks by logging errors, messages and registration changes, and by
 * turning a message into a system notification in notify. notify makes sure the default channel
 * exists on Android O and later. It then builds a tap intent that reopens TalrifenActivity with
 * the message as extras, picks the title, body and badge from the message map, and posts the
 * result.
 */
package com.talrifen.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrifen.TalrifenActivity;

/**
 * Stock TalrifenNotificationHandler: posts a system notification for each message and only logs the
 * other callbacks.
 */
public class DefaultHandler implements TalrifenNotificationHandler {
    private static final String LOG_TAG = "DefaultHandler";

    /**
     * The channel id ties the builder to the channel created in notify; the name string is the
     * label the system shows for that channel.
     */
    private static final String DEFAULT_CHANNEL_ID       = "talrifen_default_channel_id";
    private static final String DEFAULT_CHANNEL_NAME     = "talrifen_default_channel_name";

    @Override
    public void error(TalrifenNotificationException e) {
        Log.e(LOG_TAG, "error: " + e.getLocalizedMessage(), e);
    }

    @Override
    public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException {
        Log.d(LOG_TAG, "message: message -> " + message.toJSONString());
    }

    @Override
    public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required on Android O and above
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is looked up first, so it is created only on the first notification and
            // later calls reuse it with whatever settings it already has.
            NotificationChannel channel  = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            if (channel == null) {
                // Create channel
                channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Tapping the notification reopens TalrifenActivity with ACTION and the message extras,
        // which TalrifenNotificationManager.handleMessage(Intent) accepts as a talrifen message.
        Intent intent = new Intent(context, TalrifenActivity.class);
        intent.setAction(TalrifenNotificationMessage.ACTION);
        intent.putExtras(message.toBundle());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so its
        // extras are replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        builder.setSmallIcon(context.getApplicationInfo().icon);

        // The title falls back from "alert" to "title" to "message"; for example {"message":"Hi"}
        // gives the title "Hi", and the same key also becomes the body below.
        String title = message.getMessages().get("alert");
        if (title == null) {
            title = message.getMessages().get("title");
        }
        if (title == null) {
            title = message.getMessages().get("message");
        }

        if (title != null) {
            builder.setContentTitle(title);
        }

        String body = message.getMessages().get("body");
        if (body == null) {
            body = message.getMessages().get("message");
        }

        if (body != null) {
            builder.setContentText(body);
        }
        // With no body, the expanded text shows "......" while the collapsed text stays unset.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "......" : body));

        String badge = message.getMessages().get("badge");
        if (badge != null) {
            try {
                // A badge of "3" sets the count to 3; a non-numeric badge such as "x" is dropped
                // and the notification still posts.
                builder.setNumber(Integer.parseInt(badge));
            } catch (NumberFormatException e) {
                // Nothing to do;
            }
        }

        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);

        // Every post uses id 0, so each new message replaces the notification already shown rather
        // than adding another.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void registered(String regId) throws TalrifenNotificationException {
        Log.d(LOG_TAG, "registerd: regId = \"" + regId + "\"");
    }

    @Override
    public void unregistered(String regId) throws TalrifenNotificationException {
        Log.d(LOG_TAG, "unregistered: regId = \"" + regId + "\"");
    }

}
