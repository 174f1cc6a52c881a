/*
 * Receives Firebase callbacks and passes them to the notification manager: incoming messages go to
 * handleMessage, and new tokens are stored for the next startup to report.
 */
package com.talrifen.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.TalrifenResourceManager;

public class TalrifenNotificationService extends FirebaseMessagingService {
    private static final String LOG_TAG = "NXNotificationService";

    public TalrifenNotificationService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the service starts before the app has built its singletons, it creates the resource
        // manager first, since the notification manager takes its config from it.
        if (TalrifenNotificationManager.getInstance() == null) {
            TalrifenResourceManager.createInstance(this);
            TalrifenNotificationManager.createInstance(this, TalrifenResourceManager.getInstance().getConfig());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        TalrifenNotificationManager notificationManager = TalrifenNotificationManager.getInstance(this);
        notificationManager.handleMessage(remoteMessage);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        TalrifenNotificationManager notificationManager = TalrifenNotificationManager.getInstance(this);
        // The token is stored with the updated flag set, so the manager's startup calls
        // onRegistered with it instead of reusing an older token.
        notificationManager.updateRegistrationId(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }
}
