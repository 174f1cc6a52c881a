/*
 * Reports device location to the native side, either once per request or repeatedly at a fixed
 * interval. A request passes the permission check in execute and is dispatched by its method name.
 * A Callrun posted to the UI thread then registers location listeners and starts a Timer. The
 * listeners only store the latest fix and its source type; the timer tasks read those fields and
 * send them, joined with the compass heading, through sendLocationJs. mHeading doubles as the busy
 * marker: while it is non-null a new getCurrentPosition or watchStart returns at once, and only
 * the two stop methods clear it.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoListener extends TalrifenPlugin {
    /**
     * Tick counter for the getCurrentPosition timeout. It is static, so every instance shares it,
     * and each getCurrentLocation call resets it to 1 before the timer starts.
     */
    public static int _count = 1;
    private static final String LOG_TAG = "GeoListener";
    /**
     * Parsed from the request's Accuracy parameter by both start methods. Integer.valueOf throws
     * NumberFormatException for non-numeric text, and the dispatcher's JSONException handler does
     * not catch that.
     */
    private static int m_nAccury;
    private Compass mHeading = null;

    private LocationManager mLocMwatchStart = null;
    private LocationManager mLocMGetCurrentPosition = null;
    private Location mLocationWatchStartLoc = null;
    private Location mGetCurrentPositionLoc = null;

    private String mSourcestypeWatchStart = "";
    private String mSourcestypeGetCurrentPosition = "";
    /**
     * Enabled providers captured by watchStart. A non-null value also makes sendLocationInfo fall
     * back to last known locations when no fix has arrived.
     */
    List<String> mWatchStartLastProvider = null;
    /**
     * Holds whichever request's timer started last; stopWatchStart cancels it, whichever request
     * created it.
     */
    private Timer timer = null;
    /**
     * Response object reused for every report. Each start creates it and each stop clears it.
     */
    private JSONObject position = null;
    private Thread thread = null;
    /**
     * Set by the dispatcher before a start call. Callrun reads it when it runs on the UI thread,
     * not when it is posted, so it follows the branch of the latest request.
     */
    private String method = null;

    public GeoListener(String pluginId) {
        super(pluginId);
    }

    private void executeGeoListener(JSONObject args) {

        try {
            // A missing method key, params object or parameter throws JSONException, and the
            // request is dropped after the trace is printed.
            String m = args.getString("method");

            if (m.equals("getCurrentPosition")) {
                setMethod("getCurrentPosition");
                JSONObject param = args.getJSONObject("params");
                // Both values arrive as strings. Accuracy is parsed in getCurrentLocation, and the
                // timer task parses Timeout as milliseconds.
                getCurrentLocation(param.getString("Accuracy"), param.getString("Timeout"));

            } else if (m.equals("watchStart")) {
                setMethod("watchStart");
                JSONObject param = args.getJSONObject("params");
                // IntervalTime becomes the timer period in milliseconds. It must parse as a
                // positive long, because Timer.schedule rejects a period of zero or less.
                watchStart(param.getString("IntervalTime"), param.getString("Accuracy"));

            } else if (m.equals("watchStop")) {
                stopWatchStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getCurrentLocation(String accuracy, String Timeout) {
        // A non-null compass means a request is still active, so this call is ignored without
        // sending an error event.
        if (mHeading != null) {
            return;
        }
        mLocMGetCurrentPosition = (LocationManager) getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked. When it is off the request fails with status 2, which
        // errorevent sends as code 4003, even if the network provider is on.
        if (!mLocMGetCurrentPosition.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            Log.d(LOG_TAG, " GPS Off");
            errorevent("provider", 2);

        } else {
            position = new JSONObject();
            mHeading = new Compass(getManager().getActivity());
            m_nAccury = Integer.valueOf(accuracy);
            // getProviders(true) lists only enabled providers; an empty list makes Callrun send
            // the status 2 error.
            List<String> providers = mLocMGetCurrentPosition.getProviders(true);
            Log.d(LOG_TAG, "provider      ====>  " + providers.size());
            _count = 1;
            callrunUiThread(providers, Timeout);
        }

    }

    private void stopWatchStart() {

        if (mLocMwatchStart != null) {
            // Only the watch listener is removed here. A getCurrentPosition listener stays
            // registered until stopGetCurrentPosition runs.
            mLocMwatchStart.removeUpdates(WatchStartLocListener);
            mLocMwatchStart = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The compass is stopped and mHeading cleared only when its sensor manager is set.
        // Clearing mHeading is what lets the next start request proceed.
        if (mHeading != null && mHeading.mSensorManager != null) {
            mHeading.Stop();
            mHeading = null;
        }
        if (position != null) {
            position = null;
        }
    }

    private void watchStart(String timegap, String accuracy) {
        if (mHeading != null) {
            return;
        }
        mLocMwatchStart = (LocationManager) getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!mLocMwatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(LOG_TAG, " GPS Off");
            errorevent("provider", 2);

        } else {
            position = new JSONObject();
            mHeading = new Compass(getManager().getActivity());
            m_nAccury = Integer.valueOf(accuracy);
            // Clearing the previous fix makes the first ticks fall back to last known locations
            // until the listener reports.
            mLocationWatchStartLoc = null;
            mWatchStartLastProvider = mLocMwatchStart.getProviders(true);
            // The watch starts the compass here, before Callrun is posted; getCurrentPosition
            // starts it inside Callrun instead.
            mHeading.Start();
            callrunUiThread(mWatchStartLastProvider, timegap);
        }
    }

    /**
     * It extends Thread but is only passed as a Runnable to runOnUiThread, so run executes on the
     * UI thread. requestLocationUpdates without a Looper argument needs a thread that has a
     * Looper, and the UI thread has one.
     */
    private class Callrun extends Thread {
        private List<String> providers = null;
        private String time = "";

        public Callrun(List<String> prov, String time) {
            this.providers = prov;
            this.time = time;
        }

        @Override
        public void run() {
            if (getMethod().equals("getCurrentPosition")) {
                mHeading.Start();
                // The null check covers a stop that ran between posting and running. In that case
                // status 2 is reported and no timer starts.
                if (providers.size() > 0 && mLocMGetCurrentPosition != null) {
                    for (String provider : providers) {
                        // A minTime and minDistance of 0 ask each provider for every update; the
                        // listener keeps only the newest fix.
                        mLocMGetCurrentPosition.requestLocationUpdates(provider, 0, 0,
                                GetCurrentPositionListener);
                    }
                } else {
                    errorevent("provider", 2);
                    return;
                }

                // The first tick comes at 200 ms, then one every 500 ms, and the timeout check
                // counts 500 ms per tick. With Timeout "3000", _count*500 first exceeds 3000 at
                // _count 7, which fires at 200 + 6*500 = 3200 ms.
                final Timer positionTimer = new Timer();
                // The task cancels its own local timer rather than the field, so a later request
                // that replaces timer does not change which timer this task stops.
                timer = positionTimer;
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        if (mGetCurrentPositionLoc != null) {
                            Log.d(LOG_TAG, "Success get location=>" + mGetCurrentPositionLoc);
                            sendLocationInfo(mGetCurrentPositionLoc, mSourcestypeGetCurrentPosition);
                            // stopGetCurrentPosition clears mGetCurrentPositionLoc. Cancelling the
                            // timer only stops later ticks and ends its thread, so this tick returns
                            // before the timeout check below.
                            stopGetCurrentPosition();
                            positionTimer.cancel();
                            Log.d(LOG_TAG, "Success get location END");
                            return;
                        }

                        // each tick counts 500 ms of the requested timeout
                        if (_count * 500 > Integer.valueOf(time)) {
                            Log.d(LOG_TAG, "Fail get location");
                            // Status 3 becomes error code 4002. stopGetCurrentPosition then also
                            // clears mHeading and position, so the plugin accepts a new request.
                            errorevent("provider", 3);
                            stopGetCurrentPosition();
                            positionTimer.cancel();
                            Log.d(LOG_TAG, "Fail get location END");
                        }
                        // The counter still advances on the tick that times out, but the cancelled
                        // timer runs no further ticks.
                        _count++;
                    }
                }, 200, 500);
            } else if (getMethod().equals("watchStart")) {
                // The size is checked on the list saved by watchStart, which is the same list
                // passed in as providers. When it is empty the error is sent but the timer still
                // starts, so ticks can still report last known locations.
                if (mWatchStartLastProvider.size() > 0 && mLocMwatchStart != null) {
                    for (String provider : providers) {
                        mLocMwatchStart.requestLocationUpdates(provider, 0, 0,
                                WatchStartLocListener);
                    }
                } else {
                    errorevent("provider", 2);
                }

                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Runs at once and then every interval. The stored fix is resent on each
                        // tick even if it has not changed, and a null fix falls back to last known
                        // locations.
                        sendLocationInfo(mLocationWatchStartLoc, mSourcestypeWatchStart);
                    }
                }, 0, Long.parseLong(String.valueOf(time)));
            } else {
                Log.d(LOG_TAG, "error");
            }
            // Thread.run with no target Runnable does nothing.
            super.run();

        }
    }

    ;

    public void callrunUiThread(List<String> providers, String time) {
        // Only posts the Callrun, so this returns before any listener is registered.
        getManager().getActivity().runOnUiThread(new Callrun(providers, time));
    }

    /**
     * Tears down both kinds of request: the listeners on both managers, the stored fix, the
     * compass and position. It does not cancel timer; the getCurrentPosition task cancels its own
     * timer right after calling this.
     */
    public void stopGetCurrentPosition() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        if (mLocMwatchStart != null) {
            mLocMwatchStart.removeUpdates(WatchStartLocListener);
            mLocMwatchStart = null;
        }

        if (mLocMGetCurrentPosition != null) {
            mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
            mLocMGetCurrentPosition = null;
        }

        if (mGetCurrentPositionLoc != null) {
            mGetCurrentPositionLoc = null;
        }

        if (mHeading != null && mHeading.mSensorManager != null) {
            mHeading.Stop();
            mHeading = null;
        }
        if (position != null) {
            position = null;
        }

    }

    LocationListener WatchStartLocListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE (0) and TEMPORARILY_UNAVAILABLE (1) both map to error code 4001 in
            // errorevent; AVAILABLE sends nothing.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    errorevent(provider, status);
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Re-registers on every currently enabled provider, so the watch picks up a provider
            // that was switched on or off after the watch started.
            List<String> providers = mLocMwatchStart.getProviders(true);
            Log.d(LOG_TAG, " chanheProvider provider : " + providers.size());
            for (String onProvider : providers) {
                mLocMwatchStart.requestLocationUpdates(onProvider, 0, 0, WatchStartLocListener);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

            List<String> providers = mLocMwatchStart.getProviders(true);
            Log.d(LOG_TAG, " chanheProvider provider : " + providers.size());
            for (String onProvider : providers) {
                mLocMwatchStart.requestLocationUpdates(onProvider, 0, 0, WatchStartLocListener);
            }
        }

        @Override
        public void onLocationChanged(Location gpsLocation) {
            // Network fixes get source type 2; GPS and any other provider get type 1.
            if (gpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                mSourcestypeWatchStart = "2";
            } else {
                mSourcestypeWatchStart = "1";
            }

            // Only stores the fix; the watch timer sends it on its next tick.
            successWatchStart(gpsLocation, mSourcestypeWatchStart);
        }
    };

    LocationListener GetCurrentPositionListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    errorevent(provider, status);
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location gpsLocation) {
            if (gpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                mSourcestypeGetCurrentPosition = "2";
            } else {
                mSourcestypeGetCurrentPosition = "1";
            }

            // Only stores the fix; the next timer tick sends it and ends the request.
            successGetCurrentPosition(gpsLocation, mSourcestypeGetCurrentPosition);
        }
    };

    /**
     * Stores the fix and its source under the object lock. Listener callbacks on the UI thread
     * write these fields, and the timer tasks read them on the Timer thread.
     */
    public synchronized void successWatchStart(Location loc, String sources) {
        this.mLocationWatchStartLoc = loc;
        this.mSourcestypeWatchStart = sources;
    }

    public synchronized void successGetCurrentPosition(Location loc, String sources) {
        this.mGetCurrentPositionLoc = loc;
        this.mSourcestypeGetCurrentPosition = sources;
    }

    /**
     * Maps status to code and message: 0 or 1 give 4001, 2 gives 4003 and 3 gives 4002. Any other
     * status sends code 0 with an empty message.
     */
    public void errorevent(String provider, int status) {
        int _code = 0;
        String errorMsg = "";
        JSONObject error = new JSONObject();
        switch (status) {
            case 0:
            case 1:
                _code = 4001;
                errorMsg = "Position unavailable";
                break;
            case 2:
                _code = 4003;
                errorMsg = "Device provider disable";
                break;
            case 3:
                _code = 4002;
                errorMsg = "Time out";
                break;
        }
        try {

            error.put("errorcode", _code);
            error.put("errormsg", errorMsg);

            Native.SendDeviceEvent(getObjectId(), "_onrecverror", error.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null location is sent as is. Otherwise, only after watchStart has run, it tries the
     * last known GPS location and then the network one, setting source type 1 or 2. With no watch
     * manager or no known location, nothing is sent.
     */
    public void sendLocationInfo(Location location, String sourcestype) {
        if (location != null) {
            Log.d(LOG_TAG, "get cur loc");
        } else if (mWatchStartLastProvider != null) {
            Log.d(LOG_TAG, "get watch loc");
            LocationManager watchManager = mLocMwatchStart;
            if (watchManager == null) {
                return;
            }
            location = watchManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = watchManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    sourcestype = "2";
                } else {
                    sourcestype = "";
                }
            } else {
                sourcestype = "1";
            }
            if (location == null) {
                return;
            }

        } else {
            return;
        }
        sendLocationJs(location, sourcestype);
    }

    /**
     * Sends nothing unless mHeading and position are non-null. Both are set when a request starts and
     * cleared by the stop methods. position is reused, so each report overwrites the same keys.
     */
    public void sendLocationJs(Location location, String sourcestype) {
        JSONObject coords = new JSONObject();
        // Local copies mean that a stop clearing the fields after the null check cannot cause a
        // NullPointerException in this call.
        Compass heading = mHeading;
        JSONObject position = this.position;
        if (heading == null || position == null) {
            return;
        }
        float head = heading.getHeading();

        Log.i(LOG_TAG,
                "latitude : " + location.getLatitude() + " longitude : " + location.getLongitude()
                        + " altitude : " + location.getAltitude() + " heading : " + head
                        + " speed : " + location.getSpeed());

        try {
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("altitude", location.getAltitude());
            coords.put("heading", head);
            coords.put("speed", location.getSpeed());
            coords.put("accuracy", location.getAccuracy());
            // altitudeaccuracy is always the string "0"; it is not measured.
            coords.put("altitudeaccuracy", "0");

            position.put("coords", coords);
            position.put("sourcetype", sourcestype);

            // Network fixes are stamped with the current wall-clock time; other fixes keep the
            // time reported in the Location.
            if (sourcestype.equals("2")) {
                position.put("timestamp", System.currentTimeMillis());
            } else {
                position.put("timestamp", location.getTime());
            }
            Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", position.toString());
        } catch (JSONException e) {
        }
    }


    /**
     * Translates 0, 1 and 2 into Criteria accuracy constants; any other value leaves the accuracy
     * at its default. Altitude, bearing and speed are required, cost is allowed, and power is set
     * to low.
     */
    public Criteria getCriteria(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        switch (accuracy) {
            case 0:
                criteria.setAccuracy(Criteria.ACCURACY_LOW);
                break;
            case 1:
                criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
                break;
            case 2:
                // Any exception from setAccuracy here is swallowed, leaving the criteria's
                // accuracy as it was.
                try {
                    criteria.setAccuracy(Criteria.ACCURACY_HIGH);
                } catch (Exception e) {
                }
                break;
        }

        return criteria;
    }


    public void setMethod(String param) {
        this.method = param;
    }


    @Override
    public void init(JSONObject params) {

    }


    public String getMethod() {
        return this.method;
    }


    @Override
    public void onPermissionGranted(JSONObject parmams) {
        executeGeoListener(parmams);
    }


    @Override
    public void release(JSONObject params) {
        // Release cancels whatever timer is in the shared field and stops the compass.
        stopWatchStart();
    }


    @Override
    public void execute(String action, JSONObject params) {
        // When permissions are missing, the request goes to the permission manager instead of
        // running; onPermissionGranted runs the same dispatch with the params it receives.
        // setClazz runs before the check so the manager knows which plugin asked.
        TalrifenPermissionManager manager = TalrifenPermissionManager.getInstance();
        manager.setClazz(this.getClass());
        if (manager.hasPermissions() == false) {
            manager.permissionrunUiThread();
        } else {
            executeGeoListener(params);
        }
    }

}
