package com.galvilor.core.p2p;

import android.util.Log;

import java.util.Map;

import org.webrtc.PeerConnection;

/**
 * Engine settings. The tracker and signaling addresses default to this machine; build with
 * {@link Builder}. The player interactor is set later by the engine.
 */
public class P2pConfig {

    public static final String DEFAULT_ANNOUNCE = "http://127.0.0.1:7070/v1";
    public static final String DEFAULT_WS_SIGNALER_ADDR = "ws://127.0.0.1:7071/ws";

    private final String announce;
    private final String wsSignalerAddr;
    private final boolean p2pEnabled;
    private final boolean logEnabled;
    private final int logLevel;
    private final int localPortHls;
    private final Map<String, String> httpHeadersForHls;
    private final PeerConnection.RTCConfiguration webRTCConfig;
    private final boolean trickleICE;
    private final boolean waitForPeer;
    private final long waitForPeerTimeout;
    private final boolean sharePlaylist;
    private final boolean setTopBox;
    private final boolean useHttpRange;
    private final long maxBufferSize;
    private final int memoryCacheCountLimit;
    private final long httpLoadTime;
    private final int dcDownloadTimeout;
    private final long downloadTimeout;
    private final int simultaneousTargetPeers;
    private final int maxPeerConns;
    private final int maxSubscribeLevel;
    private volatile PlayerInteractor playerInteractor;

    private P2pConfig(Builder b) {
        announce = b.announce;
        wsSignalerAddr = b.wsSignalerAddr;
        p2pEnabled = b.p2pEnabled;
        logEnabled = b.logEnabled;
        logLevel = b.logLevel;
        localPortHls = b.localPortHls;
        httpHeadersForHls = b.httpHeadersForHls;
        webRTCConfig = b.webRTCConfig;
        trickleICE = b.trickleICE;
        waitForPeer = b.waitForPeer;
        waitForPeerTimeout = b.waitForPeerTimeout;
        sharePlaylist = b.sharePlaylist;
        setTopBox = b.setTopBox;
        useHttpRange = b.useHttpRange;
        maxBufferSize = b.maxBufferSize;
        memoryCacheCountLimit = b.memoryCacheCountLimit;
        httpLoadTime = b.httpLoadTime;
        dcDownloadTimeout = b.dcDownloadTimeout;
        downloadTimeout = b.downloadTimeout;
        simultaneousTargetPeers = b.simultaneousTargetPeers;
        maxPeerConns = b.maxPeerConns;
        maxSubscribeLevel = b.maxSubscribeLevel;
    }

    /** Tracker base URL. */
    public String getAnnounce() { return announce; }
    /** Signaling websocket URL. */
    public String getWsSignalerAddr() { return wsSignalerAddr; }
    public boolean isP2pEnabled() { return p2pEnabled; }
    public boolean isLogEnabled() { return logEnabled; }
    /** android.util.Log priority. */
    public int getLogLevel() { return logLevel; }
    /** Port of the local HLS proxy; 0 picks a free one. */
    public int getLocalPortHls() { return localPortHls; }
    /** Extra headers for origin requests, or null. */
    public Map<String, String> getHttpHeadersForHls() { return httpHeadersForHls; }
    /** WebRTC settings, or null for the built-in ICE servers. */
    public PeerConnection.RTCConfiguration getWebRTCConfig() { return webRTCConfig; }
    public boolean isTrickleICE() { return trickleICE; }
    /** At start, wait for peers to join before fetching the first segment over HTTP. */
    public boolean isWaitForPeer() { return waitForPeer; }
    public long getWaitForPeerTimeout() { return waitForPeerTimeout; }
    public boolean isSharePlaylist() { return sharePlaylist; }
    public boolean isSetTopBox() { return setTopBox; }
    public boolean isUseHttpRange() { return useHttpRange; }
    /** Disk cache limit in bytes (VOD). */
    public long getMaxBufferSize() { return maxBufferSize; }
    public int getMemoryCacheCountLimit() { return memoryCacheCountLimit; }
    /** Time an HTTP segment load is expected to take, ms. */
    public long getHttpLoadTime() { return httpLoadTime; }
    /** Longest wait for one peer transfer, ms. */
    public int getDcDownloadTimeout() { return dcDownloadTimeout; }
    /** Longest wait for a segment, whatever its source, ms. */
    public long getDownloadTimeout() { return downloadTimeout; }
    public int getSimultaneousTargetPeers() { return simultaneousTargetPeers; }
    public int getMaxPeerConns() { return maxPeerConns; }
    /** Depth of the live subscribe tree; 0 disables subscribing. */
    public int getMaxSubscribeLevel() { return maxSubscribeLevel; }
    public PlayerInteractor getPlayerInteractor() { return playerInteractor; }

    public void setPlayerInteractor(PlayerInteractor playerInteractor) {
        this.playerInteractor = playerInteractor;
    }

    public static class Builder {
        private String announce = DEFAULT_ANNOUNCE;
        private String wsSignalerAddr = DEFAULT_WS_SIGNALER_ADDR;
        private boolean p2pEnabled = true;
        private boolean logEnabled = false;
        private int logLevel = Log.WARN;
        private int localPortHls = 0;
        private Map<String, String> httpHeadersForHls;
        private PeerConnection.RTCConfiguration webRTCConfig;
        private boolean trickleICE = true;
        private boolean waitForPeer = false;
        private long waitForPeerTimeout = 4500;
        private boolean sharePlaylist = false;
        private boolean setTopBox = false;
        private boolean useHttpRange = true;
        private long maxBufferSize = 512L * 1024 * 1024;
        private int memoryCacheCountLimit = 15;
        private long httpLoadTime = 3000;
        private int dcDownloadTimeout = 6000;
        private long downloadTimeout = 10000;
        private int simultaneousTargetPeers = 1;
        private int maxPeerConns = 10;
        private int maxSubscribeLevel = 3;

        public Builder announce(String announce) {
            this.announce = announce;
            return this;
        }

        public Builder wsSignalerAddr(String wsSignalerAddr) {
            this.wsSignalerAddr = wsSignalerAddr;
            return this;
        }

        public P2pConfig build() {
            return new P2pConfig(this);
        }
    }
}
