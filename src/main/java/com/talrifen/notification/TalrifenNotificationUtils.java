/*
 * Static helpers that read and write push settings in the "talrifen" shared preferences file,
 * reached through the context of the TalrifenResourceManager singleton. Host and port fall back to
 * the push server config when never saved. The token, user id and session id default to null.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrifen.TalrifenResourceManager;

/**
 * Static access to push settings in the "talrifen" preferences file. Each method returns null, -1
 * or false before TalrifenResourceManager exists.
 */
public final class TalrifenNotificationUtils {
    private static String LOG_TAG = new String("NXNotificationUtils");

    private TalrifenNotificationUtils() {
        /* Nothing */
    }

    /**
     * Returns the token written by saveDeviceToken, or null if none was saved.
     */
    protected static String loadDeviceToken() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return null;
        }

        Context context = resourceManager.getContext();

        // This file differs from "talrifen-notification", so
        // push.token is kept apart from the manager's registration_id.
        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);
        return sp.getString("push.token", null);
    }

    protected static String loadPushHostProperty() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
        if (resourceManager == null) {
            return null;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);
        // A saved host wins over the config; until savePushProperties runs, the config host is
        // returned.
        return sp.getString("push.host", resourceManager.getConfig().getPushServerConfig().getHost());
    }

    protected static int loadPushPortProperty() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return -1;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);
        // A saved port wins; otherwise the config port is returned.
        return sp.getInt("push.port", resourceManager.getConfig().getPushServerConfig().getPort());
    }

    protected static String loadPushSessionIdProperty() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return null;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);
        // Session id and user id have no config default, so they stay null until
        // savePushProperties stores them.
        return sp.getString("push.sessionid", null);
    }

    protected static String loadPushUserIdProperty() {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return null;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);
        return sp.getString("push.userid", null);
    }

    /**
     * A true result means a resource manager existed and the write was committed; the boolean that
     * commit returns is not part of the result.
     */
    public static boolean saveDeviceToken(String deviceToken) {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return false;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);

        // Save preference keys
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("push.token", deviceToken);

        // commit writes synchronously, so a load right after this sees the new token.
        editor.commit();
        return true;
    }

    /**
     * All four values go into one editor and one commit, so they are stored together; a null host
     * removes the key, and loadPushHostProperty then returns the config host again.
     */
    public static boolean savePushProperties(String host, int port, String userId, String sessionId) {
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();

        if (resourceManager == null) {
            return false;
        }

        Context context = resourceManager.getContext();

        SharedPreferences sp = context.getSharedPreferences("talrifen", Context.MODE_PRIVATE);

        // Save preference keys
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("push.host", host);

        editor.putInt("push.port", port);

        editor.putString("push.userid", userId);

        editor.putString("push.sessionid", sessionId);

        editor.commit();

        return true;
    }
}
