package com.brivetor.utility;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** HTTP requests to the service, on okhttp's threads. */
public class HttpUtility {

    /** How a request ended. */
    public enum eTypeHttp {
        Ok,
        /** The service could not be reached. */
        NetworkError,
        /** The service answered with an HTTP error and nothing it explained. */
        HttpError,
        /** The service refused the request (Response.strCode says why). */
        ServiceError,
        /** The answer could not be read. */
        DataError
    }

    public interface HttpListener {
        /** Called on an okhttp thread; strBody is null when nothing was received. */
        void onHttpResult(eTypeHttp eType, int nHttpCode, String strBody, Throwable throwable);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /** A GET, or a POST of jsonBody when it is not null; session goes in the X-Session header. */
    public static void request(String url, String jsonBody, String session, final HttpListener listener) {
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            listener.onHttpResult(eTypeHttp.NetworkError, 0, null, e);
            return;
        }
        if (session != null) {
            builder.header("X-Session", session);
        }
        if (jsonBody != null) {
            builder.post(RequestBody.create(JSON, jsonBody));
        }
        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onHttpResult(eTypeHttp.NetworkError, 0, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    listener.onHttpResult(eTypeHttp.NetworkError, response.code(), null, e);
                    return;
                } finally {
                    response.close();
                }
                listener.onHttpResult(response.isSuccessful() ? eTypeHttp.Ok : eTypeHttp.HttpError, response.code(), body, null);
            }
        });
    }
}
