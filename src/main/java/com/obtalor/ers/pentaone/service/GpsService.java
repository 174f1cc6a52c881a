/*
 * Runs as a foreground Android service that receives GPS and network location fixes, keeps only
 * fixes that beat the last accepted one, and posts each accepted fix to the server through
 * Retrofit with a running distance. onStartCommand registers for updates when a provider is
 * enabled and a location permission is held. When the intent carries an eventType of START, ARRIVE
 * or FINISH, it posts the matching order event built from the last accepted fix, which
 * onLocationChanged stores in BaseApplication. Each reply that has a resultCode is turned into an
 * integer and broadcast with action GPS_SERVICE_ACTION and a type extra naming the call.
 */
package com.obtalor.ers.pentaone.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.obtalor.ers.pentaone.BaseApplication;
import com.obtalor.ers.pentaone.MainActivity;
import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.retrofit.GoAPIInterFace;
import com.obtalor.ers.pentaone.retrofit.RetrofitClient;
import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.LogUtil;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GpsService extends Service implements LocationListener {
    /**
     * Log tag taken from the runtime class name, so every log line from this service carries the
     * same prefix.
     */
    private final String tag = this.getClass().getSimpleName();
    private LocationManager locationManager; // 위치정보 사용

    /**
     * Reference point for both the accuracy and time filter and the distance sum; it stays null
     * until the first fix arrives.
     */
    private Location lastLocation = null; // 마지막으로 채택한 위치정보
    private BaseApplication application = null; // 전역변수 사용
    /**
     * Sent as gpsStat with every tracking fix and order event. It is set to F whenever a fix is
     * rejected, and that value remains until the next fix is accepted.
     */
    private String gpsStat = "G"; // 수신상태 코드 (G: GPS, N: Network, F: 실패)
    /**
     * Running total in metres, because Location.distanceTo returns metres; it grows only while
     * isTracking is true.
     */
    private float sumDistance; // 이동한 거리

    private GoAPIInterFace apiService = null;

    /**
     * Switched on by START and off by FINISH; ARRIVE leaves it unchanged.
     */
    private boolean isTracking = false; // 경로추적
    /**
     * Used only in the log output of isBetterLocation and never in the accept decision.
     */
    private int minMoveDistance = 0; // 최소이동거리 (로그 출력용)

    @Override
    public void onCreate() {
        super.onCreate();

        //Retrofit 변수 설정
        apiService = RetrofitClient.getGoServerInstance(getApplicationContext())
                                                    .create(GoAPIInterFace.class);
        //위치관리자 객체 얻어오기
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // 최소이동거리 공식
        application = (BaseApplication)getApplication();
        // Integer division of the update interval in milliseconds, for example 60000 / 1000 / 6 =
        // 10, while an interval under 6000 ms gives 0.
        minMoveDistance = application.getGpsUpdatedTimeDefault() / 1000 / 6;

        LogUtil.d(tag, "###baseApplication.getGpsUpdatedTimeDefault(): " + application.getGpsUpdatedTimeDefault());

        // Called from onCreate, so the notification is posted once per service instance rather
        // than on every startService call.
        showForegroundNotification(); // Foreground 로 설정해 줌.
    }

    // 서비스가 이미 실행 중이어도 startService 호출 시마다 실행됨
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(tag,"###onStartCommand intent : "  + intent);
        LogUtil.d(tag,"###onStartCommand flags : "  + flags);
        LogUtil.d(tag,"###onStartCommand startId : "  + startId);

        // GPS, NETWORK, 권한허용 시, 위치정보를 받기 시작한다.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Updates are requested when at least one provider is enabled. Either fine or coarse
            // permission is enough. The eventType below is still handled when no updates are
            // requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // 사용자가 위치권한 사용동의여부에 따라 실행
                // 대기시간 : getGpsUpdatedTimeDefault(), 대기거리 : 0m
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, application.getGpsUpdatedTimeDefault(), 0, this); // 위치정보를 변경 시 호출
                // Both providers report to this same listener, so onLocationChanged receives fixes
                // from either one. A minimum distance of 0 means the interval alone paces the
                // updates.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, application.getGpsUpdatedTimeDefault(), 0, this); // 위치정보를 변경 시 호출
            }
        }

        // 전달받은 eventType 에 따라 출발, 도착, 완료를 전송함.
        if(intent != null && intent.getStringExtra("eventType") != null && !"".equals(intent.getStringExtra("eventType"))) {
            // A null intent, or a missing or empty eventType, skips the order event; registering
            // for updates above still happens.
            LogUtil.d(tag, "### intent.getStringExtra(\"eventType\") : " + intent.getStringExtra("eventType"));
            // Values other than START, ARRIVE and FINISH match no case, so nothing is sent.
            switch (intent.getStringExtra("eventType")) {
                case "START":
                    sendStartGoOrder();
                    break;
                case "ARRIVE":
                    sendArriveGoOrder();
                    break;
                case "FINISH":
                    sendFinishGoOrder();
                    break;
            }
        }

        // If the system kills the service, it is not recreated until startService is called again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { // 바인딩을 지원하지 않으므로 null 을 return
        return null;
    }

    // 서비스 종료 시 서비스가 갖고있는 자원 정리를 위해 호출되는 함수
    @Override
    public void onDestroy() {
        LogUtil.d(tag, "###onDestroy");

        // A single call stops updates from both providers, because both were registered with this
        // listener.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtil.d(tag, "###onLocationChanged location.getProvider() : " + location.getProvider());

        // 이전 위치보다 나은 위치정보인 경우에만 갱신한다.
        if(isBetterLocation(location, lastLocation)) {
            // On the first fix, lastLocation is set to that fix before the distance step, so the
            // distance added is 0 and the sum starts from that point.
            if(lastLocation == null) lastLocation = location;

            // 출발 ~ 현장까지의 이동거리 계산, 출발 전 대기 상태에서는 거리를 계산하지 않는다.
            if(isTracking) sumDistance += lastLocation.distanceTo(location);

            // 기지국으로 위치를 파악할 경우 gpsStat 코드를 따로 둠
            gpsStat = (location.getProvider().equals(LocationManager.GPS_PROVIDER))
                                    ? "G" // GPS
                                    : "N"; // Network

            // 업데이트된 위치정보를 서버로 전송한다.
            sendGpsTracking(location);

            // 위치정보 변수를 최신값으로 변경
            lastLocation = location;
            // This fix is kept in BaseApplication so that sendStartGoOrder, sendArriveGoOrder and
            // sendFinishGoOrder can report its coordinates, bearing and speed.
            application.setBeforeLocation(location);
        } else {
            // A rejected fix changes neither lastLocation nor sumDistance. Any order event sent
            // before the next accepted fix will report gpsStat F.
            gpsStat = "F";
        }
    }

    // 사용자가 설정창 등에서 위치정보 공급자를 사용 설정했을 때 호출
    @Override
    public void onProviderEnabled(String provider) {

    }

    // 사용자가 설정창 등에서 위치정보 공급자를 사용 중지시켰을 때 호출
    @Override
    public void onProviderDisabled(String provider) {

    }

    //위치 정보 공급자의 상태가 변경될 때 호출
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // 새 위치정보가 이전 위치정보보다 나은지 판단
    private boolean isBetterLocation(Location newLocation, Location oldLocation) {
        // 이전 위치가 없으면 새로운 위치를 채택
        if (oldLocation == null) {
            // The very first fix is always accepted, which gives lastLocation its first value.
            return true;
        }

        // Accept when the new fix is more accurate even if it is older. Also accept when it is
        // newer and not less accurate. Also accept when it is newer, at most 200 m less accurate
        // and from the same provider. Also accept any fix newer by more than the update interval.
        LogUtil.d(tag, "###newLocation : " + newLocation);
        LogUtil.d(tag, "###oldLocation : " + oldLocation);
        // Both times are in milliseconds. A negative delta means the new fix carries an earlier
        // timestamp than the accepted one.
        long timeDelta = newLocation.getTime() - oldLocation.getTime();
        // The interval doubles as the threshold. With 30000 ms, a fix 31000 ms newer is accepted
        // whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > application.getGpsUpdatedTimeDefault();
        // This value is only logged and has no part in the decision, so an older fix that is more
        // accurate is still accepted.
        boolean isSignificantlyOlder = timeDelta < -application.getGpsUpdatedTimeDefault();
        boolean isNewer = timeDelta > 0;

        // Altitude, the computed speed and minMoveDistance appear only in the log output. If both
        // fixes carry the same timestamp, the speed divides by zero and logs as Infinity or NaN.
        double altitude = newLocation.getAltitude(); // 고도를 구한다.
        float mDistance = oldLocation.distanceTo(newLocation);
        double speed = mDistance / ((newLocation.getTime() - oldLocation.getTime()) / 1000.0);
        LogUtil.d(tag,"##이동한거리 : " + mDistance);
        LogUtil.d(tag,"##getspeed : " + newLocation.getSpeed());
        LogUtil.d(tag,"##계산한 속도: " + speed);
        LogUtil.d(tag,"##gps 최소 이동 거리 m   : " + minMoveDistance);
        LogUtil.d(tag,"##고도 : " + altitude);

        LogUtil.d(tag,"##isSignificantlyNewer : " + isSignificantlyNewer);
        LogUtil.d(tag,"##isSignificantlyOlder : " + isSignificantlyOlder);

        // 두 위치의 정확도 비교
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        // Location accuracy is a radius where smaller means better. The cast to int truncates, so
        // new 15.7 against old 10.2 gives 5 (less accurate), and a gap under 1 m gives 0, which
        // counts as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: a fix 250 m worse gives delta 250 and counts as significantly less accurate,
        // while one 150 m worse does not.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        LogUtil.d(tag,"##정확도 : " + newLocation.getAccuracy());
        LogUtil.d(tag,"##accuracyDelta : " + accuracyDelta);
        LogUtil.d(tag,"##isMoreAccurate : " + isMoreAccurate);
        LogUtil.d(tag,"##isLessAccurate : " + isLessAccurate);
        LogUtil.d(tag,"##isNewer : " + isNewer);
        LogUtil.d(tag,"##isNewer && !isSignificantlyLessAccurate : " + (isNewer && !isSignificantlyLessAccurate));

        // 새 위치가 이전 위치와 같은 provider 에서 왔는지 여부
        LogUtil.d(tag,"##location.getProvider() : " + newLocation.getProvider());
        LogUtil.d(tag,"##currentBestLocation.getProvider() : " + oldLocation.getProvider());
        // Null provider names are handled by isSameProvider, so two null providers count as the
        // same.
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), oldLocation.getProvider());

        // 정확도 및 시간 비교로 최신 정보인지 판단
        if (isSignificantlyNewer) {
            // The branches run in order and the first match wins. Being significantly newer is
            // tested before accuracy.
            return true;
        } else if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { // 정확도 차이가 200 이하이고 같은 provider 인 경우
            // Example with a 30000 ms interval: a fix 5000 ms newer and 150 m worse is accepted
            // only if it comes from the same provider. At 250 m worse it is rejected either way.
            return true;
        }
        // Reached for fixes that are older and not more accurate, for equal-time fixes that are
        // not more accurate, and for newer fixes that fail the provider or 200 m test.
        return false;
    }

    // 두 provider 가 같은지 비교 (null 허용)
    private boolean isSameProvider(String provider1, String provider2) {
        // Returns true when both are null and false when only the first is null; otherwise
        // String.equals decides, which also gives false when only the second is null.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    // 위치정보 전송
    private void sendGpsTracking(Location location) {
        // Payload for one accepted fix. It is built from this fix rather than from
        // BaseApplication, and it also carries the current gpsStat.
        JsonObject jsonParam = new JsonObject();

        jsonParam.addProperty("engineerCode", application.getEngineerCode()); // 기사코드
        jsonParam.addProperty("direction", location.getBearing());
        jsonParam.addProperty("gpsStat", gpsStat);
        jsonParam.addProperty("speed", location.getSpeed());
        jsonParam.addProperty("takeDate", CommonUtil.getCurrentDateTime()); // 현재 시각
        // takeDay is the first eight characters and takeTime the next six of the value from
        // CommonUtil.getCurrentDateTime, so that value needs at least 14 characters.
        jsonParam.addProperty("takeDay", CommonUtil.getCurrentDateTime().substring(0, 8));
        jsonParam.addProperty("takeTime", CommonUtil.getCurrentDateTime().substring(8, 14));
        jsonParam.addProperty("xPoint", String.valueOf(location.getLongitude()));
        jsonParam.addProperty("yPoint", String.valueOf(location.getLatitude()));
        // The cumulative total since the last START, ARRIVE or FINISH is sent, not the step since
        // the previous fix.
        jsonParam.addProperty("sumDistance", sumDistance);

        LogUtil.d(tag, "###위치정보 전송 jsonParam : " + jsonParam.toString());

        // The request is logged before enqueue, and the call returns at once; the result comes
        // back in the callback below.
        Call<HashMap<String, Object>> call = apiService.saveGoingTracking((jsonParam));
        LogUtil.d(tag, "###call.request().toString() : " + call.request().toString());
        LogUtil.d(tag, "###call.request().headers().toString() : " + call.request().headers().toString());
        // The callbacks only log and broadcast. They change no tracking state, so a late reply
        // does not affect later fixes.
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                HashMap<String, Object> result = response.body();
                LogUtil.d(tag, "###위치정보 전송 result : " + result);

                if(result != null) LogUtil.d(tag, "###위치정보 전송 result toString : " + result.toString());

                // A broadcast goes out only when the body exists and resultCode is non-empty. A
                // null body, for example from an error status, sends nothing.
                if (result != null && result.get("resultCode") != null && !result.get("resultCode").toString().equals("")) {
                    // resultCode 는 "0.0" 과 같은 실수 문자열로 오므로 소수점 앞부분을 정수로 변환
                    int rtnCd = result.get("resultCode").toString().equals("0.0") ? 0 : Integer.parseInt(result.get("resultCode").toString().substring(0, result.get("resultCode").toString().indexOf(".")));
                    // Example: a resultCode of 1.0 is cut at the dot to "1" and parsed as 1, while
                    // "0.0" is matched directly to give 0.
                    LogUtil.d(tag,"####rtnCd : " + rtnCd);

                    // 결과를 BroadCast 로 알린다.
                    Intent intent = new Intent();
                    // All four server calls use this action, and receivers tell them apart by the
                    // type extra, here gps_send.
                    intent.setAction("GPS_SERVICE_ACTION");
                    intent.putExtra("type", "gps_send");
                    intent.putExtra("rtn_cd", rtnCd);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                LogUtil.d(tag, "###위치전송 실패 onFailure " + t);
                // No broadcast is sent on a network failure, so a listener hears about this call
                // only when a reply arrives.
                call.cancel();
            }
        });
    }

    // 출발 전송
    private void sendStartGoOrder() {
        // Starts a fresh total, and from now on every accepted fix adds to it.
        sumDistance = 0; // 사고현장까지의 이동거리 초기화
        // Set before the request is sent and whatever the server replies, so distance counting
        // starts even if this call fails.
        isTracking = true;

        LogUtil.d(tag, "###baseApplication.getBeforeLocation() : " + application.getBeforeLocation());

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("receptionNumber", application.getNowReceptionNumber()); // 접수번호
        jsonParam.addProperty("goOrderNumber", application.getNowGoOrderNumber()); // 급송번호
        jsonParam.addProperty("engineerCode", application.getEngineerCode()); // 기사코드
        // Before any fix has been accepted, bearing and speed are sent as 0.
        jsonParam.addProperty("direction", application.getBeforeLocation() != null ? application.getBeforeLocation().getBearing() : 0f);
        jsonParam.addProperty("gpsStat", gpsStat);
        jsonParam.addProperty("speed", application.getBeforeLocation() != null ? application.getBeforeLocation().getSpeed() : 0f);
        jsonParam.addProperty("takeDate", CommonUtil.getCurrentDateTime()); // 현재 시각
        jsonParam.addProperty("takeDay", CommonUtil.getCurrentDateTime().substring(0, 8));
        jsonParam.addProperty("takeTime", CommonUtil.getCurrentDateTime().substring(8, 14));
        // Without an accepted fix, both coordinates go out as empty strings.
        jsonParam.addProperty("xPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLongitude()) : "");
        jsonParam.addProperty("yPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLatitude()) : "");

        LogUtil.d(tag, "###기사 출발 전송 jsonParam : " + jsonParam.toString());

        // The reply is handled the same way as in sendGpsTracking, but the broadcast type is
        // start_go_order.
        Call<HashMap<String, Object>> call = apiService.saveStartGoOrder(jsonParam);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                HashMap<String, Object> result = response.body();
                LogUtil.d(tag, "###출발 전송 result : " + result);

                if(result != null) LogUtil.d(tag, "###출발 전송 result toString : " + result.toString());

                if (result != null && result.get("resultCode") != null && !result.get("resultCode").toString().equals("")) {
                    // String.valueOf(0.0) is "0.0", so this test is the same as the literal
                    // comparison in sendGpsTracking.
                    int rtnCd = result.get("resultCode").toString().equals(String.valueOf(0.0)) ? 0 : Integer.parseInt(result.get("resultCode").toString().substring(0, result.get("resultCode").toString().indexOf(".")));
                    LogUtil.d(tag,"####rtnCd : " + rtnCd);

                    // 결과를 BroadCast 로 알린다.
                    Intent intent = new Intent();
                    intent.setAction("GPS_SERVICE_ACTION");
                    intent.putExtra("type","start_go_order");
                    intent.putExtra("rtn_cd", rtnCd);
                    sendBroadcast(intent);
                }
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                LogUtil.d(tag, "###출발 전송 실패 onFailure " + t);
                call.cancel();
            }
        });
    }

    // 도착 전송
    private void sendArriveGoOrder() {
        // isTracking stays true, so the distance counts again from arrival until FINISH.
        sumDistance = 0; // 사고현장까지의 이동거리 초기화

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("receptionNumber", application.getNowReceptionNumber()); // 접수번호
        jsonParam.addProperty("goOrderNumber", application.getNowGoOrderNumber()); // 급송번호
        jsonParam.addProperty("engineerCode", application.getEngineerCode()); // 기사코드
        jsonParam.addProperty("direction", application.getBeforeLocation() != null ? application.getBeforeLocation().getBearing() : 0f);
        jsonParam.addProperty("gpsStat", gpsStat);
        jsonParam.addProperty("speed", application.getBeforeLocation() != null ? application.getBeforeLocation().getSpeed() : 0f);
        jsonParam.addProperty("takeDate", CommonUtil.getCurrentDateTime()); // 현재 시각
        jsonParam.addProperty("takeDay", CommonUtil.getCurrentDateTime().substring(0, 8));
        jsonParam.addProperty("takeTime", CommonUtil.getCurrentDateTime().substring(8, 14));
        jsonParam.addProperty("xPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLongitude()) : "");
        jsonParam.addProperty("yPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLatitude()) : "");

        LogUtil.d(tag, "###기사 도착 전송 jsonParam : " + jsonParam.toString());

        Call<HashMap<String, Object>> call = apiService.saveArriveGoOrder(jsonParam);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                HashMap<String, Object> result = response.body();
                LogUtil.d(tag, "###도착 전송 result : " + result);
                if(result != null) LogUtil.d(tag, "###도착 전송 result toString : " + result.toString());

                if (result != null && result.get("resultCode") != null && !result.get("resultCode").toString().equals("")) {
                    int rtnCd = result.get("resultCode").toString().equals(String.valueOf(0.0)) ? 0 : Integer.parseInt(result.get("resultCode").toString().substring(0, result.get("resultCode").toString().indexOf(".")));
                    LogUtil.d(tag,"####rtnCd : " + rtnCd);

                    // 결과를 BroadCast 로 알린다.
                    Intent intent = new Intent();
                    intent.setAction("GPS_SERVICE_ACTION");
                    intent.putExtra("type","arrive_go_order");
                    intent.putExtra("rtn_cd", rtnCd);
                    sendBroadcast(intent);
                }
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                LogUtil.d(tag, "###도착전송 실패 onFailure " + t);
                call.cancel();
            }
        });
    }

    // 완료 전송
    private void sendFinishGoOrder() {
        // The total is zeroed and counting stops, so later tracking fixes report 0 until the next
        // START.
        sumDistance = 0; // 사고현장까지의 이동거리 초기화
        // Set before the request and whatever the outcome, so tracking stops even if the call
        // fails.
        isTracking = false; // 경로추적 해제

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("receptionNumber", application.getNowReceptionNumber()); // 접수번호
        jsonParam.addProperty("goOrderNumber", application.getNowGoOrderNumber()); // 급송번호
        jsonParam.addProperty("engineerCode", application.getEngineerCode()); // 기사코드
        jsonParam.addProperty("direction", application.getBeforeLocation() != null ? application.getBeforeLocation().getBearing() : 0f);
        jsonParam.addProperty("gpsStat", gpsStat);
        jsonParam.addProperty("speed", application.getBeforeLocation() != null ? application.getBeforeLocation().getSpeed() : 0f);
        jsonParam.addProperty("takeDate", CommonUtil.getCurrentDateTime()); // 현재 시각
        jsonParam.addProperty("takeDay", CommonUtil.getCurrentDateTime().substring(0, 8));
        jsonParam.addProperty("takeTime", CommonUtil.getCurrentDateTime().substring(8, 14));
        jsonParam.addProperty("xPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLongitude()) : "");
        jsonParam.addProperty("yPoint", application.getBeforeLocation() != null ? String.valueOf(application.getBeforeLocation().getLatitude()) : "");

        LogUtil.d(tag, "###기사 완료 전송 jsonParam : " + jsonParam.toString());

        Call<HashMap<String, Object>> call = apiService.saveFinishGoOrder(jsonParam);
        call.enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                HashMap<String, Object> result = response.body();
                LogUtil.d(tag, "###완료 전송 result : " + result);

                // 전역변수로 들어가 있는 접수번호, 급송번호를 빈값 처리한다.
                application.setNowGoOrderNumber("");
                // Both numbers are cleared for any reply, even one with a null body, but not on a
                // network failure, where onFailure leaves them as they were.
                application.setNowReceptionNumber("");

                if(result != null) LogUtil.d(tag, "###완료 전송 result toString : " + result.toString());

                if (result != null && result.get("resultCode") != null && !result.get("resultCode").toString().equals("")) {
                    // The same conversion as in the other calls; the broadcast type is
                    // finish_go_order.
                    int rtnCd = result.get("resultCode").toString().equals(String.valueOf(0.0)) ? 0 : Integer.parseInt(result.get("resultCode").toString().substring(0, result.get("resultCode").toString().indexOf(".")));
                    LogUtil.d(tag,"####rtnCd : " + rtnCd);

                    // 결과를 BroadCast 로 알린다.
                    Intent intent = new Intent();
                    intent.setAction("GPS_SERVICE_ACTION");
                    intent.putExtra("type","finish_go_order");
                    intent.putExtra("rtn_cd",rtnCd);
                    sendBroadcast(intent);
                }
            }
            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                LogUtil.d(tag, "###완료 전송 실패 onFailure " + t);
                call.cancel();
            }
        });
    }

    /**
     * Puts the service in the foreground with a notification that opens MainActivity. The
     * PendingIntent request code is the current time masked to its low 28 bits, so the cast to int
     * is never negative.
     */
    private void showForegroundNotification() {
        // 위치정보를 수집한다는 걸 알리기 위해서 Notification 창을 띄움.
        Intent intent = new Intent(this, MainActivity.class); // MainActivity 화면을 열도록 하는 Intent 객체 생성
        // If MainActivity is already on top of the stack, it receives the intent instead of being
        // created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 액티비티가 스택 최상단에 있으면 재생성하지 않음

        // Notification 을 터치할 때 Intent 를 실행시키기 위한 PendingIntent 객체 만들기
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // foreground 서비스는 반드시 Notification 이 필요함.
        // API 26 이상에서는 Notification Channel 을 생성해야 함.
        NotificationCompat.Builder builder;
        String contentTitle = "[" + getResources().getString(R.string.app_name) + "] 앱이 실행 중 입니다.";
        // From API 26 a notification must name a channel, so the channel is created first and
        // passed to the builder. Older versions use the constructor without a channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "erspentaone_service_channel";
            NotificationChannel channel = new NotificationChannel(channelId, "erspentaone Service Channel", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every onCreate with the same fixed channel id and name.
            mNotifyManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentIntent(pendingIntent); // 클릭하면 Main Activity 로 이동한다.
        // Notification id 1 is nonzero, as startForeground requires. The notification stays until
        // the service leaves the foreground or is destroyed.
        startForeground(1, builder.build()); // foreground service 로 Notification 작동시킨다.
    }
}
