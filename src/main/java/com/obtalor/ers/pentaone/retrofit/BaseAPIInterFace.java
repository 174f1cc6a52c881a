package com.obtalor.ers.pentaone.retrofit;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit 2.x  RESTFull Service 연동
 */
public interface BaseAPIInterFace {
    /**
     * 기사정보
     */
    @GET("android/api/getEngineerInfo")
    Call<HashMap<String, Object>> getEngineerInfo(@Query("engineerCode") String engineerCode);

}
