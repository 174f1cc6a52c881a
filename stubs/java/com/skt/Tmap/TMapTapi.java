// Stand-in for SK telecom's TMapTapi (the TMap API library): not served on Maven Central; it drives the TMap
// navigation app and checks the API key with its maker's server. Here the key check always fails, as a key server
// that refuses every key would, and the TMap app is never installed.
package com.skt.Tmap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class TMapTapi {

    public interface OnAuthenticationListenerCallback {
        void SKTMapApikeySucceed();

        void SKTMapApikeyFailed(String errorMsg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnAuthenticationListenerCallback authenticationListener;
    /** Whether a key was sent for checking and not yet answered. */
    private boolean checking;

    public TMapTapi(Context context) {
    }

    public void setOnAuthenticationListener(OnAuthenticationListenerCallback listener) {
        authenticationListener = listener;
        answer();
    }

    public void setSKTMapAuthentication(String apiKey) {
        checking = true;
        answer();
    }

    /**
     * Once a key was sent and a listener set (in either order, as the server's answer would find the listener set
     * by then), the answer comes later, on the main looper: always a refusal.
     */
    private void answer() {
        final OnAuthenticationListenerCallback listener = authenticationListener;
        if (checking && listener != null) {
            checking = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.SKTMapApikeyFailed("API key refused");
                }
            });
        }
    }

    public boolean isTmapApplicationInstalled() {
        return false;
    }

    public boolean invokeTmap() {
        return false;
    }

    public boolean invokeNavigate(String name, float longitude, float latitude, int option, boolean isAutoNavigate) {
        return false;
    }

    public ArrayList<String> getTMapDownUrl() {
        ArrayList<String> urls = new ArrayList<String>();
        urls.add("market://details?id=com.skt.tmap.ku");
        return urls;
    }
}
