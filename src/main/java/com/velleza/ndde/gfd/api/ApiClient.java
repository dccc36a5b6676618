/*
 * Builds the networking pieces that the app's requests share: an OkHttpClient whose interceptor
 * checks connectivity before each request, and a Retrofit instance on that client with Gson
 * conversion. Callers build the client once and pass it to getClient, so Retrofit calls and any
 * other user of the same client go through the same check.
 */
package com.velleza.ndde.gfd.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.velleza.ndde.gfd.R;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the HTTP client for the app's server, whose address is the api_base_url setting. Requests
 * fail with NoConnectivityException when the device has no connected network.
 */
public class ApiClient {

    public static OkHttpClient getHttpClient(Context context) {
        // The manager is looked up once and captured by the interceptor, which asks it again on
        // every request.
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The check runs per request, so a client built while offline works once a network
                // is connected.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnected()) {
                    throw new NoConnectivityException();
                }
                // A connected network lets the request go through unchanged.
                return chain.proceed(chain.request());
            }
        }).build();
    }

    public static Retrofit getClient(Context context, OkHttpClient httpClient) {
        // Every enqueue callback is posted to the main looper, so onResponse and onFailure run on
        // the UI thread and can touch views directly.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        mainHandler.post(runnable);
                    }
                })
                .build();
    }
}
