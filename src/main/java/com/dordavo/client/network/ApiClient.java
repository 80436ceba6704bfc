/*
 * Builds one shared Retrofit instance in init and creates API interfaces from it on request. An
 * OkHttp interceptor reads the current access token on every request, so a token saved after init
 * is used by later calls. Callbacks run on the main thread. init must run before auth(),
 * services() or chat(), since they use the field it sets.
 */
package com.dordavo.client.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dordavo.client.BuildConfig;
import com.dordavo.client.data.TokenStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the app. The base URL is BuildConfig.API_BASE_URL unless the system property
 * dordavo.api.url names another address.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static void init(Context context) {
        // The application context is kept so the interceptor, which lives as long as the client,
        // does not hold an Activity.
        Context app = context.getApplicationContext();
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read per request, so login, logout or a new guest token take effect without
                    // rebuilding the client.
                    String token = TokenStore.getAccessToken(app);
                    // With no saved token, the request goes out without an Authorization header.
                    if (token != null) request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    return chain.proceed(request);
                })
                .build();
        // The callback executor posts to this handler, so enqueued call results reach their
        // callbacks on the main looper, where views may be touched.
        Handler main = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("dordavo.api.url", BuildConfig.API_BASE_URL))
                .client(http)
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static AuthApi auth() { return retrofit.create(AuthApi.class); }

    public static ServiceApi services() { return retrofit.create(ServiceApi.class); }

    public static ChatApi chat() { return retrofit.create(ChatApi.class); }
}
