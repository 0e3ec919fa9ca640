package com.galvilor.core.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the HTTP client for origin traffic (playlists, segments, the range probe).
 */
public class ProxyHttpHelper {

    private static final ProxyHttpHelper instance = new ProxyHttpHelper();

    private final OkHttpClient okHttpClient = HttpClientHolder.getClient().newBuilder()
            .readTimeout(50, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    public static ProxyHttpHelper getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
