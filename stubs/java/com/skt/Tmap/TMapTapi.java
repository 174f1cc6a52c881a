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

    public TMapTapi(Context context) {
    }

    public void setOnAuthenticationListener(OnAuthenticationListenerCallback listener) {
        authenticationListener = listener;
    }

    /** The answer comes later, on the main looper, as a server's would: always a refusal. */
    public void setSKTMapAuthentication(String apiKey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authenticationListener != null) {
                    authenticationListener.SKTMapApikeyFailed("API key refused");
                }
            }
        });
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
