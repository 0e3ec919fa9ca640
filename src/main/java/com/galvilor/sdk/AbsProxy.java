/*
 * Rewrites a media URL so that playback goes through an HTTP server on the loopback address, and
 * manages the TrackerClient used for peer-to-peer loading. getProxyUrl records the original URL
 * and video id, and initTrackerClient later reads both to build a channel id through the
 * subclass's getChannelId. initTrackerClient and stopP2p are synchronized and share the stops
 * counter, so a setup begun before a stop cannot install a tracker after it. performRangeRequest
 * probes the stream asynchronously and stores whether byte ranges work in a static flag on
 * TrackerClient.
 */
package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UrlHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.httpd.protocols.http.NanoHTTPD;
import org.httpd.protocols.http.response.IStatus;

public abstract class AbsProxy implements Proxy {
    protected NanoHTTPD localServer;
    protected boolean isServerRunning;
    protected URL originalURL;
    protected URL originalLocation;
    protected P2pConfig config;
    protected final String token;
    protected int currentPort;
    protected String videoId;
    /**
     * Volatile because getPeerId and isConnected read it without the lock, while initTrackerClient
     * and stopP2p write it under the lock.
     */
    protected volatile TrackerClient tracker;
    /** Counts stopP2p calls, so work begun before a stop starts no tracker after it. */
    protected volatile int stops;
    protected final int PROXY_READ_TIMEOUT = 50000;
    protected final String LOCAL_IP = "127.0.0.1";
    protected P2pStatisticsListener listener;
    protected boolean rangeTested;

    public AbsProxy(String token, P2pConfig config, int currentPort) {
        this.currentPort = currentPort;
        this.token = token;
        this.config = config;
    }

    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        // The listener is kept so that a tracker created later by initTrackerClient receives it
        // too.
        this.listener = listener;
        if (tracker != null) {
            tracker.setP2pListener(listener);
        }
    }

    abstract Map<String, String> getStreamHttpHeaders();

    @Override
    public String getPeerId() {
        if (tracker != null && tracker.getPeerId() != null) {
            return tracker.getPeerId();
        } else {
            return "";
        }
    }

    @Override
    public String getProxyUrl(URL url, String videoId){
        // A negative port means there is no usable local server, so the caller gets the original
        // URL unchanged and originalURL and videoId are left as they were.
        if (currentPort < 0) {
            Logger.e("Port < 0, fallback to original url");
            return url.toString();
        }
        originalURL = url;
        originalLocation = UrlHelper.getLocation(originalURL);
        String path = originalURL.getPath();
        String query = originalURL.getQuery();
        String proxyUrl = String.format(Locale.ENGLISH, "http://%s:%d%s", LOCAL_IP, currentPort, path);
        if (query != null)
            proxyUrl = String.format(Locale.ENGLISH, "%s?%s", proxyUrl, query);
        // initTrackerClient reads this and originalURL, so getProxyUrl must succeed before a
        // tracker can be built.
        this.videoId = videoId;
        return proxyUrl;
    }

    /**
     * Does nothing if a tracker exists, or if stopP2p ran since stopsAtStart was read from stops.
     * If originalURL is still null or the channel id cannot be built, the exception is caught and
     * tracker stays null, so a later call tries again.
     */
    protected synchronized void initTrackerClient(boolean isHls, boolean isHevc, int stopsAtStart) {
        if (tracker != null || stops != stopsAtStart)  // 如果已经创建了tracker则直接返回，重用tracker
            return;
        Logger.i("Init tracker");
        String channelId;
        try {
            // A null originalURL throws here; the catch turns that into a plain return.
            channelId = getChannelId(originalURL.toString(), config.getWsSignalerAddr(), DataChannel.DC_VERSION, videoId, token);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (channelId == null) {
            return;
        }
        tracker = new TrackerClient(token, channelId, config, listener, P2pEngine.natType.toString(), getMediaType(), isHls, isHevc);
        // The channel request is issued while this object's lock is held, so a concurrent stopP2p
        // waits until it has been sent.
        tracker.doChannelReq();
    }

    @Override
    public boolean isConnected() {
        return tracker != null && tracker.isConnected();
    }

    @Override
    public boolean isServerRunning() {
        return isServerRunning;
    }

    protected void performRangeRequest(String streamUrl) {
        // When the probe is skipped, the static flag on TrackerClient is left untouched.
        if (!config.isUseHttpRange() || streamUrl == null) {
            return;
        }
        OkHttpClient okHttpClient = ProxyHttpHelper.getInstance().getOkHttpClient();
        // Asking for bytes 0-0 requests only the first byte; a server that honours ranges answers
        // 206.
        Request.Builder builder = new Request.Builder()
                .url(streamUrl)
                .method("GET", null)
                .header("RANGE", "bytes=0-0");
        if (getStreamHttpHeaders() != null) {
            Map<String, String> headers = getStreamHttpHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addHeader appends rather than replaces, so a stream header also named Range is
                // sent next to the probe's own one.
                builder = builder.addHeader(header.getKey(), header.getValue());
            }
        }
        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure counts the same as a server without range support.
                TrackerClient.setHttpRangeSupported(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status other than 206 is treated as unsupported, including a 200 that
                // returns the whole body.
                if (response.code() == 206) {
                    TrackerClient.setHttpRangeSupported(true);
                    Logger.i("http range request is supported");
                } else {
                    TrackerClient.setHttpRangeSupported(false);
                    Logger.w("http range request is not supported");
                }
                // Closing the response releases its connection back to the client.
                response.close();
            }
        });
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        Logger.w("AbsProxy restartP2p");
        // In-flight segment downloads are cancelled before the tracker is torn down.
        SegmentHttpLoader.cancelAllRequests();
        if (tracker != null) {
            stopP2p();
        }
        // 重置rangeTested状态
        rangeTested = false;
        // The server is restarted only if it has stopped; the method returns false only when
        // startLocalServer reports a negative port.
        if (!isServerRunning) {
            Logger.i("engine restart server");
            int port = startLocalServer(null);
            if (port < 0) {
                return false;
            }
        }
        return true;
    }

    public void setConfig(P2pConfig config) {
        this.config = config;
    }

    @Override
    public void shutdown() {
        // P2P is stopped before the server; clearing isServerRunning lets a later restartP2p start
        // the server again.
        stopP2p();
        if (isServerRunning && localServer != null) {
            localServer.stop();
            isServerRunning = false;
        }
    }

    @Override
    public synchronized void stopP2p() {
        // The counter rises even when there is no tracker, so any initTrackerClient call holding
        // an older count does nothing.
        stops++;
        if (tracker != null) {
            Logger.i("AbsProxy stop p2p");
            tracker.stopP2p();
            // Clearing the field allows a later initTrackerClient call to create a fresh tracker.
            tracker = null;
        }
    }

    /**
     * Returning null makes initTrackerClient return without creating a tracker.
     */
    abstract String getChannelId(String urlStr, String wsSignalerAddr, String version, String videoId, String token);

    /**
     * Immutable holder for a response's URL, status, content type and body bytes.
     */
    protected class ResponseData {
        public final IStatus status;
        public final String contentType;
        public final byte[] data;
        public final String responseUrl;
        public ResponseData(String responseUrl, IStatus status, String contentType, byte[] data) {
            this.status = status;
            this.contentType = contentType;
            this.data = data;
            this.responseUrl = responseUrl;
        }
    }
}
