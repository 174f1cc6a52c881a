package com.talrifen.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Native;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.ThreadUtils;

/**
 * talrifen Notification Manager.
 */
public class TalrifenNotificationManager {
    private static final String LOG_TAG = "NXNotificationManager";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_REG_ID_UPDATED = "registration_id_updated";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Process-wide instance; once set it is never replaced, and later create or get calls return
     * it unchanged.
     */
    private static TalrifenNotificationManager INSTANCE;

    /**
     * Always an application context, since both creation paths pass getApplicationContext().
     */
    private Context           context = null;
    private TalrifenConfig config = null;
    /**
     * True sends messages to the talrifen application as events; false lets the handler's notify
     * post a system notification. Starts false.
     */
    private boolean enableEvents;

    private TalrifenNotificationManager(Context context, TalrifenConfig config) {
        this.context = context;
        this.config = config;
        this.enableEvents = false;
    }

    /**
     * Execute talrifen Event Method for Notification Event.
     * <p>
     * Execute "on_fire_onnotification" method of talrifen Application.
     * Reason Code is <code>200</code>.
     * </p>
     *
     * @param message the received notification message
     */
    private void callNotificationEventMethod(TalrifenNotificationMessage message) {
        // Reason 200 marks a received message; 100 is registration, 110 unregistration and 300 an
        // error.
        String param = "{\"reason\":200,\"messages\":" + message.toJSONString() + "}";
        Native.SendApplicationEvent("on_fire_onnotification", param);
    }

    /**
     * Set notification device token in the talrifen application.
     *
     * @param token the notification device token string
     */
    private void callRegisterationMethod(String token) {
        Native.SendSystemEvent("_setNotificationToken", token);
    }

    /**
     * Check Google Play services are available and up-to-date in this device.
     * If the error can be resolved by the user, shows the error dialog of Google Play services.
     */
    private boolean checkPlayServices() {
        // A dialog appears only for user-resolvable errors and only when an activity exists; every
        // failure returns false.
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                final TalrifenActivity activity = TalrifenActivity.getInstance();
                if (activity != null) {
                    // The dialog is shown on the UI thread because this method may run on another
                    // thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    });
                }
            } else {
                Log.e(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Create instance of Notification manager of talrifen.
     *
     * @param context the context of application
     * @param  config the instance of configuration
     * @return the instance of <code>TalrifenNotificationManager</code>
     */
    public static TalrifenNotificationManager createInstance(Context context, TalrifenConfig config) {
        // The first caller's context and config win; later calls ignore their arguments.
        synchronized (TalrifenNotificationManager.class) {
            synchronized (TalrifenNotificationManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), config);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Gets the current application version
     *
     * @return current application version
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            onError(new TalrifenNotificationException(e));
            // The error is reported to the handler and the talrifen application before the
            // exception is thrown.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Get instance of Notification manager of talrifen
     *
     * @return the instance of <code>TalrifenNotificationManager</code>, or <code>null</code>
     */
    public static synchronized TalrifenNotificationManager getInstance() {
        // Null until createInstance or getInstance(Context) has run.
        return INSTANCE;
    }

    /**
     * Get instance of Notification manager of talrifen
     *
     * @param context the context of application
     * @return the instance of <code>TalrifenNotificationManager</code>
     */
    public static TalrifenNotificationManager getInstance(Context context) {
        synchronized (TalrifenNotificationManager.class) {
            // Builds the instance from the resource manager's config when none exists yet.
            TalrifenResourceManager manager = TalrifenResourceManager.getInstance(context);
            if (INSTANCE == null) {
                INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), manager.getConfig());
            }
        }
        return INSTANCE;
    }

    /**
     * Gets the shared preferences for this app.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("talrifen-notification", Context.MODE_PRIVATE);
    }

    /**
     * True while a token has been stored but not yet reported through onRegistered.
     */
    private boolean isUpdated() {
        return getPreferences().getBoolean(PROPERTY_REG_ID_UPDATED, false);
    }

    /**
     * Stores the registration ID in the shared preferences.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        storeRegistrationId(regId, true);
    }

    /**
     * updated=true marks the token as pending so startup reports it next. commit() writes
     * synchronously, so the flag is stored before this returns.
     */
    private void storeRegistrationId(String regId, boolean updated) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PROPERTY_REG_ID, regId);
        editor.putBoolean(PROPERTY_REG_ID_UPDATED, updated);

        editor.commit();
    }

    /**
     * fire notification event to talrifen
     *
     * @param intent the intent object from Push Service
     */
    protected boolean fireNotificationEvent(Intent intent) {
        if (intent == null) {
            return false;
        }

        return fireNotificationEvent(intent.getExtras());
    }

    /**
     * fire notification event to talrifen
     *
     * @param extras the Extras object from Push Service
     */
    protected boolean fireNotificationEvent(Bundle extras) {
        if (extras == null) {
            return false;
        }

        TalrifenNotificationMessage message = new TalrifenNotificationMessage(extras);
        // A bundle holding only skipped keys (from, google.*, gcm.*) yields an empty map and is
        // treated as nothing to fire.
        if (message.getMessages().size() <= 0) {
            return false;
        }

        return fireNotificationEvent(message);
    }

    /**
     * fire notification event to talrifen
     *
     * @param message the Notification Message object
     */
    protected boolean fireNotificationEvent(TalrifenNotificationMessage message) {
        Log.d(LOG_TAG, "fireNotificationEvent: message -> " + message.toJSONString());

        if (message.getMessages().size() <= 0) {
            return false;
        }

        // The event is sent from a background thread; true means the task was queued, not that the
        // application received it.
        new AsyncTask<TalrifenNotificationMessage, Void, Boolean> () {

            @Override
            protected Boolean doInBackground(TalrifenNotificationMessage... messages) {
                TalrifenNotificationMessage message = messages[0];
                callNotificationEventMethod(message);

                return Boolean.TRUE;
            }

        }.execute(message);

        return true;
    }

    /**
     * Gets the api key from config.
     *
     * @return api key string
     *
     * @deprecated Use {@link #getConfig()} instead.
     */
    @Deprecated
    public String getApiKey() {
        return config.getNotificationConfig().getApiKey();
    }

    /**
     * Gets the config.
     */
    public TalrifenConfig getConfig() {
        return config;
    }

    /**
     * Gets the notifcation handler of config.
     *
     * @return user define handler
     */
    public TalrifenNotificationHandler getHandler() {
        return config.getNotificationHandler();
    }

    /**
     * Gets the project id from config.
     *
     * @return project id string
     *
     * @deprecated Use {@link #getConfig()} instead.
     */
    @Deprecated
    public String getProjectId() {
        return config.getNotificationConfig().getProjectId();
    }

    /**
     * Gets the project number from config.
     *
     * @return project number string
     *
     * @deprecated Use {@link #getConfig()} instead.
     */
    @Deprecated
    public String getProjectNumber() {
        return config.getNotificationConfig().getProjectNumber();
    }

    /**
     * Gets the stored registration ID for application on Google Push Service.
     *
     * @return registration ID, or <code>null</code> if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        return getPreferences().getString(PROPERTY_REG_ID, null);
    }

    /**
     * Accepts only intents whose action starts with ACTION (the DefaultHandler tap intent) or
     * whose extras carry the KEY flag set by toBundle.
     */
    public boolean handleMessage(Intent intent) {
        if (!isEnable())               return false;
        if (intent == null)            return false;

        Bundle bundle = intent.getExtras();

        if (bundle == null)            return false;

        boolean isNXMessage = false;
        String action = intent.getAction();

        if (action != null && action.startsWith(TalrifenNotificationMessage.ACTION)) {
            isNXMessage = true;
        } else if (intent.getExtras().getBoolean(TalrifenNotificationMessage.KEY, false)) {
            isNXMessage = true;
        }

        if (!isNXMessage)              return false;

        return handleMessage(new TalrifenNotificationMessage(bundle));
    }

    public boolean handleMessage(RemoteMessage remoteMessage) {
        if (!isEnable())               return false;

        return handleMessage(new TalrifenNotificationMessage(remoteMessage));
    }

    /**
     * isEnableEvents picks the path: handler.message then an event to the application, or
     * handler.notify only. A handler exception stops processing and is reported as reason 300.
     */
    public boolean handleMessage(TalrifenNotificationMessage message) {
        if (message.getMessages().size() <= 0) {
            return false;
        }

        if (isEnableEvents()) {
            try {
                onMessage(message);
            } catch (TalrifenNotificationException e) {
                onError(e);
                return false;
            }
            return fireNotificationEvent(message);
        } else {
            try {
                onNotify(this.context, message);
            } catch (TalrifenNotificationException e) {
                onError(e);
                return false;
            }
            return true;
        }

    }

    public boolean isEnable() {
        return config.enableNotification();
    }

    public boolean isEnableEvents() {
        return this.enableEvents;
    }

    /**
     * Errors reach both the handler and the talrifen application, the latter as reason 300.
     */
    protected void onError(TalrifenNotificationException e) {
        Log.e(LOG_TAG, "onError: " + e.getLocalizedMessage(), e);
        TalrifenNotificationHandler handler = config.getNotificationHandler();
        if (handler != null) {
            handler.error(e);
        }
        String param = "{\"reason\":300,\"messages\":\"\",\"error\":\"" + e.getLocalizedMessage() + "\"}";
        Native.SendApplicationEvent("on_fire_onnotification", param);
    }

    protected void onMessage(TalrifenNotificationMessage message) throws TalrifenNotificationException {
        TalrifenNotificationHandler handler = config.getNotificationHandler();
        if (handler != null) {
            handler.message(message);
        }
    }

    protected void onNotify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {
        TalrifenNotificationHandler handler = config.getNotificationHandler();
        if (handler != null) {
            handler.notify(context, message);
        }
    }

    /**
     * If the handler throws, no event is sent and the updated flag stays set, so startup retries
     * later.
     */
    protected void onRegistered(String regId) throws TalrifenNotificationException {
        TalrifenNotificationHandler handler = config.getNotificationHandler();
        if (handler != null) {
            handler.registered(regId);
        }
        String param = "{\"reason\":100,\"messages\":\"\",\"token\":\"" + regId + "\"}";
        Native.SendApplicationEvent("on_fire_onnotification", param);

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing the flag keeps startup from reporting the same token again.
        editor.putBoolean(PROPERTY_REG_ID_UPDATED, false);
        editor.commit();
    }

    @Deprecated
    protected void onUnregistered(String regId) throws TalrifenNotificationException {
        TalrifenNotificationHandler handler = config.getNotificationHandler();
        if (handler != null) {
            handler.unregistered(regId);
        }
        String param = "{\"reason\":110,\"messages\":\"\",\"token\":null}";
        Native.SendApplicationEvent("on_fire_onnotification", param);
    }

    public void setEnableEvents(boolean enableEvents) {
        this.enableEvents = enableEvents;
    }

    /**
     * Start the talrifen Notification Message Receiver
     */
    public void startup() throws TalrifenNotificationException {
        if (!config.enableNotification()) {
            return;
        }

        // A pending token is reported through onRegistered, which also clears the flag; this
        // branch does not call _setNotificationToken.
        if (isUpdated()) {
            //
            // A new device token has been stored and not yet reported.
            //
            onRegistered(getRegistrationId());
            return;
        }

        String regId = getRegistrationId();
        // A stored, already reported token is only handed to the application via
        // _setNotificationToken, with no on_fire_onnotification event.
        if (regId != null) {
            //
            // A device token is already stored.
            //

            // Set Notification Device Token in the talrifen application
            callRegisterationMethod(regId);

        } else {
            //
            // No device token is stored yet; request one from Firebase.
            //
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        TalrifenNotificationManager.this.onError(new TalrifenNotificationException("getInstanceId failed", task.getException()));
                        return;
                    }

                    // Get new Instance ID token
                    String regId = task.getResult().getToken();
                    // Stored as reported before onRegistered runs; if reporting throws, it is
                    // marked pending again so the next startup retries.
                    TalrifenNotificationManager.this.storeRegistrationId(regId, false);
                    try {
                        TalrifenNotificationManager.this.onRegistered(regId);
                    } catch (TalrifenNotificationException e) {
                        TalrifenNotificationManager.this.storeRegistrationId(regId, true);
                        TalrifenNotificationManager.this.onError(e);
                    }
                }
            });

        }
    }

    /**
     * Only stores the token and marks it pending; it is reported at the next startup.
     */
    public void updateRegistrationId(String regId) {
        storeRegistrationId(regId, true);
    }

}
