/*
 * Builds a Retrofit implementation of a service interface against a fixed HTTPS base URL,
 * converting bodies with Gson. Each call creates a new OkHttpClient with 3600-second read and
 * write timeouts and a 300-second connect timeout. When a token is given, an interceptor added
 * first puts a Bearer Authorization header on every request. The retry interceptor is added after
 * it and sees the request with that header, so every retry carries it.
 */
package com.calnelix.zaki.network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {


    public static <S> S createService(Class<S> serviceClass, final String token) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://www.service.example");
        builder.addConverterFactory(GsonConverterFactory.create());

        final int timeout_sec = 3600;
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().readTimeout(timeout_sec, TimeUnit.SECONDS).writeTimeout(timeout_sec, TimeUnit.SECONDS).connectTimeout(300, TimeUnit.SECONDS);

        if (token != null) {
            httpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    HttpUrl originalHttpUrl = original.url();

                    // The URL, method and body are copied unchanged. addHeader appends, so any
                    // Authorization header already on the request stays beside the new one.
                    Request.Builder requestBuilder = original.newBuilder()
                            .url(originalHttpUrl.url().toString())
                            .method(original.method(), original.body())
                            .addHeader("Authorization", "Bearer " + token);
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            }).readTimeout(timeout_sec, TimeUnit.SECONDS).writeTimeout(timeout_sec, TimeUnit.SECONDS).connectTimeout(300, TimeUnit.SECONDS).build();
        }
        // Up to three attempts, 3 seconds apart, until a successful response arrives
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = null;
                Request request = chain.request();
                int tryCount = 0;
                do {
                    if (tryCount != 0) {
                        try {
                            // Waits 3 seconds before each try after the first; an interrupt cuts
                            // the wait short and is ignored.
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {}
                    }
                    // Each earlier unsuccessful response is closed before the next try, since
                    // OkHttp refuses a new request while the previous reply is still open.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    try {
                        // A thrown network error is swallowed and counts as a failed try.
                        response = chain.proceed(request);
                    } catch (Exception ignored) {}
                    tryCount++;
                } while ((response == null || !response.isSuccessful()) && tryCount < 3);

                if (response == null) {
                    // All three tries threw, so a fourth attempt runs without a catch and its
                    // exception reaches the caller.
                    response = chain.proceed(request);
                }

                return response;
            }
        });

        OkHttpClient client = httpClientBuilder.build();
        builder.client(client);
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }

}
