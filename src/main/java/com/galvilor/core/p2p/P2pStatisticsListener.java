package com.galvilor.core.p2p;

import java.util.List;

/**
 * The engine's statistics, delivered on the main thread. Byte counts are per event.
 */
public interface P2pStatisticsListener {

    void onPeers(List<String> peers);

    void onP2pUploaded(long bytes);

    void onP2pDownloaded(long bytes, int speed);

    void onHttpDownloaded(long bytes);

    void onServerConnected(boolean connected);
}
