package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PlayerInteractor;
import com.galvilor.core.segment.HlsSegmentIdGenerator;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's entry point. init(context, token, config) once at app start; then
 * parseStreamUrl(url) gives the URL the player opens: for HLS (.m3u8) the local proxy's URL,
 * for anything else the URL unchanged.
 */
public class P2pEngine {

    /** NAT type reported to the tracker; there is no STUN probe, so it stays unknown. */
    public enum NatType { Unknown }

    static NatType natType = NatType.Unknown;

    private static volatile P2pEngine instance;

    private final Context context;
    private final P2pConfig config;
    private final HlsProxy hlsProxy;
    private String currentUrl;
    private final List<P2pStatisticsListener> listeners = new CopyOnWriteArrayList<>();

    P2pEngine(Context context, String token, P2pConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        LoggerUtil.createLogger(config.isLogEnabled(), false, config.getLogLevel());
        TrackerClient.setContext(this.context);
        hlsProxy = new HlsProxy(token, config, -1);
        // The proxy holds one listener: this one hands each event to every added listener.
        hlsProxy.addP2pStatisticsListener(new P2pStatisticsListener() {
            @Override
            public void onPeers(List<String> peers) {
                for (P2pStatisticsListener l : listeners) l.onPeers(peers);
            }

            @Override
            public void onP2pUploaded(long bytes) {
                for (P2pStatisticsListener l : listeners) l.onP2pUploaded(bytes);
            }

            @Override
            public void onP2pDownloaded(long bytes, int speed) {
                for (P2pStatisticsListener l : listeners) l.onP2pDownloaded(bytes, speed);
            }

            @Override
            public void onHttpDownloaded(long bytes) {
                for (P2pStatisticsListener l : listeners) l.onHttpDownloaded(bytes);
            }

            @Override
            public void onServerConnected(boolean connected) {
                for (P2pStatisticsListener l : listeners) l.onServerConnected(connected);
            }
        });
    }

    public static synchronized P2pEngine init(Context context, String token, P2pConfig config) {
        if (instance == null) {
            instance = new P2pEngine(context, token, config != null ? config : new P2pConfig.Builder().build());
        }
        return instance;
    }

    /** The engine made by init, or null before it. */
    public static P2pEngine getInstance() {
        return instance;
    }

    /**
     * A new URL stops the previous stream's P2P session. The same URL again gives the same proxy
     * URL and keeps the session.
     */
    public synchronized String parseStreamUrl(String url) {
        if (url == null || !config.isP2pEnabled()) return url;
        URL source;
        try {
            source = new URL(url);
        } catch (MalformedURLException e) {
            return url;
        }
        if (!source.getPath().toLowerCase(Locale.ENGLISH).endsWith(".m3u8")) return url;
        if (!url.equals(currentUrl)) {
            if (currentUrl != null) hlsProxy.restartP2p(context, source);
            HlsPredictor.getInstance().reset();
            currentUrl = url;
        }
        if (!hlsProxy.isServerRunning() && hlsProxy.startLocalServer(context) < 0) {
            Logger.w("no local server, play source url");
            return url;
        }
        String videoId = source.getProtocol() + "://" + source.getAuthority() + source.getPath();
        return hlsProxy.getProxyUrl(source, videoId);
    }

    public void setHlsSegmentIdGenerator(HlsSegmentIdGenerator generator) {
        hlsProxy.setSegmentIdGenerator(generator);
    }

    public void setPlayerInteractor(PlayerInteractor playerInteractor) {
        config.setPlayerInteractor(playerInteractor);
    }

    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        // One listener of each class: the player adds a new one on every play, which takes the
        // place of its earlier one, as with the proxy's single listener.
        for (P2pStatisticsListener l : listeners) {
            if (l.getClass() == listener.getClass()) listeners.remove(l);
        }
        listeners.add(listener);
    }

    public String getPeerId() {
        return hlsProxy.getPeerId();
    }

    public boolean isConnected() {
        return hlsProxy.isConnected();
    }

    /** Ends the P2P session; the proxy keeps serving. */
    public void stopP2p() {
        hlsProxy.stopP2p();
    }

    /** Ends the P2P session and stops the proxy. */
    public synchronized void shutdown() {
        hlsProxy.shutdown();
        currentUrl = null;
    }
}
