package com.obtalor.ers.pentaone.retrofit;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit 2.x  RESTFull Service 연동
 */
public final class GoingTrackingDefaults {
    /**
     * saveGoingTracking 기본 구현 (항상 null 반환)
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveGoingTracking")
    public static Call $default$saveGoingTracking(GoAPIInterFace $this, JsonObject jsObj) {
        // This always returns null, so a caller must check before calling execute or enqueue.
        return null;
    }
}
