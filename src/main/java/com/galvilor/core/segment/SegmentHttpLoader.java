/*
 * Builds an OkHttp request from the segment's URL and headers, runs it on the shared client's
 * dispatcher and reports the outcome through the callback on OkHttp's thread. Calls in flight are
 * kept in a static set so they can all be cancelled at once.
 */
package com.galvilor.core.segment;

import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads segments from their source over HTTP, asynchronously. The given headers (a Range header
 * among them) go with the request. A 2xx body goes to onResponse with the response's content
 * type; an error status fails with fatal false, a network error with fatal true.
 */
public final class SegmentHttpLoader {

    /**
     * A concurrent set, because calls are added on the caller's thread and removed on OkHttp's
     * threads.
     */
    private static final Set<Call> calls = ConcurrentHashMap.newKeySet();

    private SegmentHttpLoader() {
    }

    public static void loadSegment(final SegmentBase segment, Map<String, String> headers, final SegmentLoaderCallback callback) {
        Request.Builder builder = new Request.Builder().url(segment.getUrlString());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value of the same name instead of adding a second
                // one.
                builder.header(header.getKey(), header.getValue());
            }
        }
        final Call call = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(builder.build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Cancellation by cancelAllRequests also arrives here as an IOException, so a
                // cancelled load is reported as a fatal failure.
                calls.remove(call);
                Logger.w("segment http failed %s: %s", segment.getSegId(), e.getMessage());
                callback.onFailure(segment.getSegId(), true);
            }

            @Override
            public void onResponse(Call c, Response response) {
                calls.remove(call);
                // try-with-resources closes the body on every path, the error-status return
                // included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        Logger.w("segment http status %d for %s", response.code(), segment.getSegId());
                        callback.onFailure(segment.getSegId(), false);
                        return;
                    }
                    byte[] data = body.bytes();
                    // The content type is null when the response has no Content-Type header.
                    callback.onResponse(data, response.header("Content-Type"));
                } catch (IOException e) {
                    callback.onFailure(segment.getSegId(), true);
                }
            }
        });
    }

    public static void cancelAllRequests() {
        for (Call call : calls) {
            call.cancel();
        }
        calls.clear();
    }
}
