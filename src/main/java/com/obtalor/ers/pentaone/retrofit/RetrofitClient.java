/*
 * Builds and caches two Retrofit clients, one for the "base/" path and one for the "go/" path
 * under BaseApplication.serverUrl. Each gets its own OkHttpClient with the same timeouts,
 * User-Agent interceptor, logging and lenient Gson converter. Each client is built on its first
 * getter call and then reused, so the Context only matters on that first call.
 */
package com.obtalor.ers.pentaone.retrofit;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.GsonBuilder;
import com.obtalor.ers.pentaone.BaseApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit2 - Server 연결
 *    Base Server, go Server
 */
public class RetrofitClient {
    /**
     * Milliseconds, so 18000 gives 18 seconds, applied separately to the connect, write and read
     * timeouts.
     */
    public static final long TIMEOUT = 18000L;
    public static final String STR_USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; S~~~ Build/~~~; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/58.~~~Mobile Safari/537.36";

    /**
     * Stays null until the first getBaseServerInstance call and is never reset here, so serverUrl
     * must be set before that call.
     */
    private static Retrofit baseServerRetrofit = null;
    private static Retrofit goServerRetrofit = null;
    
    public static Retrofit getBaseServerInstance(Context context) {
        if (baseServerRetrofit == null) {
            // 네트워크 로그
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY logs the full request and response bodies, only in debuggable builds.
            interceptor.setLevel(logLevel(context));

            // Interceptors run in the order added, so the logging interceptor sees the request as
            // the User-Agent interceptor passes it on.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(new UserAgentInterceptor(STR_USER_AGENT))
                    .addInterceptor(interceptor)
                    .build();

            // Retrofit2 instance
            baseServerRetrofit = new Retrofit.Builder()
                    .baseUrl(BaseApplication.serverUrl + "base/")
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                    .client(okClient)
                    .build();
        }
        return baseServerRetrofit;
    }

    /**
     * Same construction as the base client, but the base URL ends in "go/"; the trailing slash is
     * required for Retrofit's relative paths such as "android/api/...".
     */
    public static Retrofit getGoServerInstance(Context context) {
        if (goServerRetrofit == null) {
            // 네트워크 로그
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(logLevel(context));

            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(new UserAgentInterceptor(STR_USER_AGENT))
                    .addInterceptor(interceptor)
                    .build();

            // Retrofit2 instance
            goServerRetrofit = new Retrofit.Builder()
                    .baseUrl(BaseApplication.serverUrl + "go/")
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                    .client(okClient)
                    .build();
        }
        return goServerRetrofit;
    }

    /**
     * A null context or a release build gives NONE; only a debuggable build gives BODY.
     */
    private static HttpLoggingInterceptor.Level logLevel(Context context) {
        boolean debuggable = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }

}
