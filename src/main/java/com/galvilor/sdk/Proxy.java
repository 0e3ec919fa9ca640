package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.p2p.P2pStatisticsListener;

import java.net.URL;

/**
 * A local proxy that serves one kind of stream with P2P behind it.
 */
public interface Proxy {

    void addP2pStatisticsListener(P2pStatisticsListener listener);

    String getPeerId();

    String getProxyUrl(URL url, String videoId);

    boolean isConnected();

    boolean isServerRunning();

    boolean restartP2p(Context context, URL url);

    void shutdown();

    void stopP2p();

    String getMediaType();

    /** Starts the local server and returns its port, or a negative number on failure. */
    int startLocalServer(Context context);
}
