/*
 * Reports network availability to the native side in two ways. isReachable sends an HTTP GET to a
 * given address on a new thread and reports success only for a 200 response, tagged with whether
 * the active network is Wi-Fi. watchStart runs NetworkChecking on a Timer at a fixed interval, and
 * each run sends the current availability type: 0 for none, 1 for mobile, 2 for Wi-Fi. Requests
 * pass a permission check in execute before being dispatched by method name.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheck extends TalrifenPlugin {
    private static final String LOG_TAG = "NetworkCheck";
    /**
     * Single watch timer; watchStart replaces it and watchStop clears it.
     */
    public Timer timer = null;
    /**
     * Set by isReachable before its thread starts, then read by isWifiActive from that thread.
     */
    private ConnectivityManager sockMan;

    public NetworkCheck(String pluginId) {
        super(pluginId);
    }

    private void executeNetwork(JSONObject args) {

        try {
            String m = args.getString("method");
            String param = "";

            if (m.equals("isReachable")) {
                try {
                    JSONObject p = args.getJSONObject("params");
                    // A missing url only prints the trace; the check still runs with an empty
                    // address.
                    param = p.getString("url");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                isReachable(param);

            } else if (m.equals("watchStart")) {
                try {
                    JSONObject p = args.getJSONObject("params");
                    // target carries the polling interval in milliseconds, not a host. Without it
                    // the watch does not start.
                    param = p.getString("target");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                watchStart(param);
            } else if (m.equals("watchStop")) {
                watchStop();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void isReachable(String param) {
        Log.w(LOG_TAG, "uri:" + param);
        sockMan = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The HTTP request runs on its own thread because Android does not allow network calls on
        // the main thread.
        new Callrun(param).start();
    }

    private class Callrun extends Thread {
        private String uri = "";

        public Callrun(String uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            JSONObject reach = new JSONObject();
            HttpURLConnection conn = null;
            try {
                String context = uri;
                if (!context.startsWith("http://") && !context.startsWith("https://"))
                    context = "http://" + context;


                URL url = new URL(context);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Connecting may take up to 5 seconds and reading up to 8. A timeout throws
				// IOException and is reported as not reachable.
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(8 * 1000);
				conn.connect();

				int resCode = conn.getResponseCode();
				try {
					reach.put("timestamp", System.currentTimeMillis());

                    // Here any non-Wi-Fi state, even one with no active network, reports type 1,
                    // whereas NetworkChecking reports 0 in that case.
                    if (isWifiActive()) {
                        reach.put("availabletype", 2);
                    } else {
                        reach.put("availabletype", 1);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only status 200 counts as reachable; any other status code sends error 6001.
                if (resCode == HttpURLConnection.HTTP_OK) {

                    Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", reach.toString());

                } else {
                    errorSend("6001", "Not Reachable");
                }

            } catch (IOException e) {
                errorSend("6001", "Not Reachable");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            super.run();
        }
    }

    ;

    public void NetworkChecking() {
        ConnectivityManager manager = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean mobile = false;
        boolean wifi = false;

        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null)
            mobile = mobileNetwork.isConnected();

        NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null)
            wifi = wifiNetwork.isConnected();

        int _availType = 0;

        // Wi-Fi takes precedence: with both networks connected the type is 2.
        if (!mobile && !wifi) {
            _availType = 0;
        } else if (wifi) {
            _availType = 2;
        } else if (mobile) {
            _availType = 1;
        } else {
            _availType = 0;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("availabletype", _availType);
            result.put("timestamp", System.currentTimeMillis());
            Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void watchStop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and watchStart
            // creates a new one.
            timer.purge();
            timer = null;
        }
    }

    public void errorSend(String _code, String _msg) {
        JSONObject error = new JSONObject();
        try {
            // Here errorcode is sent as a string such as "6001".
            error.putOpt("errorcode", _code);
            error.putOpt("errormsg", _msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Native.SendDeviceEvent(getObjectId(), "_onrecverror", error.toString());
    }

    public void watchStart(String timegap) {
        // Stopping first keeps at most one watch timer running.
        watchStop();

        // A non-numeric value throws NumberFormatException, and a gap of 0 or less makes schedule
        // throw IllegalArgumentException.
        int gap = Integer.valueOf(timegap);

        if (timer == null) {
            timer = new Timer();
        }
        // The first check runs at once and then every gap milliseconds on the Timer's thread. With
        // "5000", checks run at 0, 5000 and 10000 ms, and so on.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                NetworkChecking();

            }
        }, 0, gap);
    }

    public boolean isWifiActive() {
        NetworkInfo info = sockMan.getActiveNetworkInfo();
        if (info != null) {
            // With no active network the method returns false.
            return info.getTypeName().equals("WIFI");
        }
        return false;
    }


    @Override
    public void init(JSONObject params) {

    }


    @Override
    public void onPermissionGranted(JSONObject parmams) {
        executeNetwork(parmams);
    }


    @Override
    public void release(JSONObject params) {
        watchStop();
    }


    @Override
    public void execute(String action, JSONObject params) {
        // When permissions are missing, the request goes to the permission manager;
        // onPermissionGranted then runs the same dispatch with its params.
        TalrifenPermissionManager manager = TalrifenPermissionManager.getInstance();
        manager.setClazz(this.getClass());
        if (manager.hasPermissions() == false) {
            manager.permissionrunUiThread();
        } else {
            executeNetwork(params);
        }
    }

}
