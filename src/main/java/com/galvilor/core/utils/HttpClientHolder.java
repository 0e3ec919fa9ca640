package com.galvilor.core.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The engine's base HTTP client (tracker requests); other clients derive from it with newBuilder()
 * so they share its connection pool and dispatcher threads.
 */
public final class HttpClientHolder {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    private HttpClientHolder() {
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
