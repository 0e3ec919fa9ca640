/*
 * Mp4Proxy is a process-wide singleton that puts a local HTTP proxy server in front of MP4 URLs
 * and attaches a peer-to-peer tracker to each video. startLocalServer builds the server from the
 * config. getProxyUrl then stops the previous tracker and probes the new source on a pool thread,
 * waiting for that probe to finish. It returns the local URL while a second pool task builds the
 * tracker and hands it to the source. The stops counter, checked under the instance lock, lets
 * stopP2p cancel tracker tasks that were queued before it ran.
 */
package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.download.CacheListener;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.UrlSource;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.mp4.HybridMp4UrlSource;
import com.galvilor.core.mp4.Mp4ProxyServer;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

class Mp4Proxy implements Proxy {

    private final String token;
    private P2pConfig config;
    /**
     * Created by the first init call; later init calls return it unchanged and ignore their token
     * and config.
     */
    private static Mp4Proxy singleton;

    private final List<CacheListener> listeners = new CopyOnWriteArrayList();
    private volatile TrackerClient tracker;
    private Mp4ProxyServer localServer;
    private boolean isServerRunning;
    private Context context;
    private URL originalURL;
    private P2pStatisticsListener p2pStatisticsListener;
    private volatile String videoId;
    /** Counts stopP2p calls, so a tracker task queued before a stop installs no tracker after it. */
    private volatile int stops;

    private Mp4Proxy(String token, P2pConfig config) {
        this.token = token;
        this.config = config;
    }

    /**
     * Logs and returns null if init has not run yet.
     */
    public static Mp4Proxy getInstance() {
        if (singleton == null)
            Logger.wtf("Mp4Proxy is not initialized!");
        return singleton;
    }

    public static Mp4Proxy init(String token, P2pConfig config) {
        if (singleton != null)
            return singleton;
        singleton = new Mp4Proxy(token, config);
        return singleton;
    }

    /**
     * Derives a channel id from the URL, signaler address, data channel version, caller id, token
     * and piece length. If that throws or yields null, no tracker is built and null is returned;
     * otherwise the channel request is sent at once.
     */
    private TrackerClient initTrackerClient(String url, String channelId) {
        Logger.i("Init tracker");
        String channelIdStr = null;
        try {
            channelIdStr = UtilFunc.getChannelIdMp4(url, config.getWsSignalerAddr(), DataChannel.DC_VERSION, channelId, token, config.getPieceLengthForMp4());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (channelIdStr == null) return null;
        TrackerClient trackerClient = new TrackerClient(token, channelIdStr, config,
                p2pStatisticsListener, P2pEngine.natType.toString(), getMediaType(), false, false);
        trackerClient.doChannelReq();
        return trackerClient;
    }

    /**
     * Snapshots stops on the queuing thread. Example: stops is 3 when queued; a stopP2p before run
     * takes the lock makes it 4, so the new tracker is stopped and dropped.
     */
    private final class InitTrackerRunnable implements Runnable {

        private final UrlSource source;
        private final String channelId;
        private final int stopsAtStart;

        public InitTrackerRunnable(UrlSource source, String channelId) {
            this.source = source;
            this.channelId = channelId;
            this.stopsAtStart = stops;
        }

        @Override
        public void run() {
            // Only hybrid sources get a tracker; other sources make this task a no-op.
            if (source instanceof HybridMp4UrlSource) {
                TrackerClient trackerClient = initTrackerClient(source.getUrl(), channelId);
                synchronized (Mp4Proxy.this) {
                    // Stopped since this task was queued: the video is no longer played.
                    if (stopsAtStart != stops) {
                        if (trackerClient != null) trackerClient.stopP2p();
                        return;
                    }
                    // May store null when channel id derivation failed; the source then also
                    // receives a null tracker.
                    tracker = trackerClient;
                }
                ((HybridMp4UrlSource)source).setTracker(trackerClient);
            }
        }
    }

    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        // Stored so trackers created later are built with it; an existing tracker is updated
        // immediately.
        p2pStatisticsListener = listener;
        if (tracker != null)
            tracker.setP2pListener(listener);
    }

    @Override
    public String getPeerId() {
        // Returns an empty string while no tracker exists or it has no peer id yet.
        if (tracker != null && tracker.getPeerId() != null) return tracker.getPeerId();
        return "";
    }

    @Override
    public String getProxyUrl(URL url, String videoId) {
        try {
            this.originalURL = url;
            // Without a running server the original URL is returned, so playback bypasses the
            // proxy.
            if (isServerRunning && localServer != null) {
                // Runs before the tracker task is queued, so its stops increment precedes that
                // task's snapshot and the old tracker is released first.
                stopP2p();
                this.videoId = videoId;
                HeaderInjector headerInjector = new HeaderInjector() {
                    @Override
                    public Map<String, String> addHeaders(String url) {
                        // Reads the config field on each call, so a later setConfig changes the
                        // headers sent.
                        return config.getHttpHeadersForMp4();
                    }
                };
                HybridMp4UrlSource source = new HybridMp4UrlSource(originalURL.toString(), SourceInfoStorageFactory.newEmptySourceInfoStorage(), headerInjector, config);

                CountDownLatch countDownLatch = new CountDownLatch(1);

                FixedThreadPool.getInstance().execute(new WaiContentInfoRunnable(countDownLatch, source));

                // Blocks the caller until the probe task counts the latch down; an interrupt goes
                // to the catch below.
                countDownLatch.await();
                // Requires a positive length and range support; otherwise no proxy URL is made and
                // no tracker is started.
                if (source.length() <= 0 || !source.getSourceInfo().isRangeAccepted) {
                    Logger.w("source " + source + " fetch content info failed");
                    throw new ProxyCacheException("source " + source + " fetch content info failed");
                }
                Logger.i("source content info: " + source);
                // Static, so every Piece shares the info of the most recently proxied source.
                Piece.setSourceInfo(source.getSourceInfo());

                String proxyUrl = localServer.getProxyUrl(originalURL.toString(), source);
                // Built off the calling thread so returning the URL does not wait on tracker
                // signaling.
                FixedThreadPool.getInstance().execute(new InitTrackerRunnable(source, videoId));
                return proxyUrl;
            } else {
                Logger.e("Mp4Proxy local server is not running");
                return url.toString();
            }
        } catch (Throwable t) {
            // Lets checked throwables such as InterruptedException escape without a throws clause.
            throw rethrow(t);
        }
    }

    @Override
    public boolean isConnected() {
        if (tracker == null) {
            return false;
        }
        return tracker.isConnected();
    }

    @Override
    public boolean isServerRunning() {
        return isServerRunning;
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        // Ignores context and url; only stops the tracker and drops server clients when the server
        // runs.
        if (isServerRunning) {
            stopP2p();
            localServer.shutdownClients();
            return true;
        }
        return false;
    }

    public void setConfig(P2pConfig config) {
        this.config = config;
    }

    @Override
    public void shutdown() {
        stopP2p();
        if (isServerRunning) {
            if (localServer != null) {
                localServer.shutdown();
                isServerRunning = false;
            }
        }
    }

    @Override
    public int startLocalServer(Context context) {
        // Releases any previous server and tracker before building a new one.
        shutdown();
        int port = 0;
        int localPortMp4 = config.getLocalPortMp4();
        // A negative configured port disables the server: returns 0 and marks it stopped.
        if (localPortMp4 < 0) {
            isServerRunning = false;
            return port;
        }
        Mp4ProxyServer.Builder builder = new Mp4ProxyServer.Builder(context)
                .maxCacheSize(config.getMaxBufferSize())
                .localPort(config.getLocalPortMp4());
        if (config.getHttpHeadersForMp4() != null) {
            // Like the per-source injector, reads the config field on every request.
            builder.headerInjector(new HeaderInjector() {
                @Override
                public Map<String, String> addHeaders(String url) {
                    return config.getHttpHeadersForMp4();
                }
            });
        } else {
            builder.headerInjector(new EmptyHeadersInjector());
        }

        try
        {
            localServer = builder.build(config);
            isServerRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
            isServerRunning = false;
        }

        if (isServerRunning) {
            port = localServer.getPort();
        }
        return port;
    }

    @Override
    public synchronized void stopP2p() {
        stops++;
        if (tracker != null) {
            Logger.i("Mp4Proxy stop p2p");
            tracker.stopP2p();
            tracker = null;
        }
    }

    @Override
    public String getMediaType() {
        return "mp4";
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the throwable is rethrown unchanged; the
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
