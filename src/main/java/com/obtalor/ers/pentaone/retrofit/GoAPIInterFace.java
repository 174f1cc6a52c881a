package com.obtalor.ers.pentaone.retrofit;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit 2.x  RESTFull Service 연동
 */
public interface GoAPIInterFace {
    /**
     * App 해쉬키
     */
    @GET("android/api/getAppHashkey")
    Call<List<HashMap<String, Object>>> getAppHashkey();

    /**
     * Auto Go 설정
     */
    @GET("android/api/getAutoGoConfig")
    Call<HashMap<String, Object>> getAutoGoConfig();


    /**
     * System Log 저장
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveSystemLog")
    Call<HashMap<String, Object>> saveSystemLog(@Body JsonObject jsObj);

    /**
     * Start Go 저장
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveStartGoOrder")
    Call<HashMap<String, Object>> saveStartGoOrder(@Body JsonObject jsObj);

    /**
     * Arrive Go 저장
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveArriveGoOrder")
    Call<HashMap<String, Object>> saveArriveGoOrder(@Body JsonObject jsObj);

    /**
     * Finish Go 저장
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveFinishGoOrder")
    Call<HashMap<String, Object>> saveFinishGoOrder(@Body JsonObject jsObj);

    /**
     * Go 위치 정보 저장
     */
    @Headers({"Content-Type: application/json"})
    @POST("android/api/saveGoingTracking")
    Call<HashMap<String, Object>> saveGoingTracking(@Body JsonObject jsObj);

}
