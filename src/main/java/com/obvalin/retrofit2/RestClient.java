package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the fleet server's API on the server URL that Config gives at the time of the call, so a
 * change of app mode or manual URL applies to the next request. Answers arrive on the main thread.
 */
public final class RestClient {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private RestClient() {
    }

    public static ApiInterface getApiInterface(Context context) {
        return new Retrofit.Builder()
                .baseUrl(Config.getServerUrl(context))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiInterface.class);
    }
}
