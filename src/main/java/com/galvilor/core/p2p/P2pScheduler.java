package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.SegmentBase;
import com.orhanobut.logger.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the schedulers: the peers, which ids each peer and this side hold, traffic counters
 * and the statistics listener, and the subscribe state of live streams. T is the id type (the
 * sequence number for sequential schedulers).
 */
public abstract class P2pScheduler<T> implements DataChannelMsgListener {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final P2pConfig config;
    public final PeerManager peerManager = new PeerManager();
    /** Ids held here, sent to peers in METADATA. */
    public Set<T> segmentSet;
    /** Id to the number of peers holding it, for ids not held here. */
    public Map<T, Integer> snPeerMap;
    public volatile boolean live;
    /** Guards cache puts. */
    public final Object monitor = new Object();
    protected final RequestTracker<T> requests = new RequestTracker<>();
    /** With this little buffered (ms) a segment goes straight to HTTP. */
    protected long lowBufferMs;
    public final Collection<String> subscribers = new CopyOnWriteArrayList<>();
    public volatile boolean subscribed;
    protected volatile DataChannel<T> parentChannel;
    protected volatile int subscribeLevel;
    protected volatile P2pStatisticsListener listener;

    private final AtomicLong p2pDownloaded = new AtomicLong();
    private final AtomicLong p2pUploaded = new AtomicLong();
    private final AtomicLong httpDownloaded = new AtomicLong();

    public P2pScheduler(P2pConfig config, P2pStatisticsListener listener, boolean live) {
        this.config = config;
        this.listener = listener;
        this.live = live;
        this.lowBufferMs = config.getHttpLoadTime();
    }

    public void setP2pListener(P2pStatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * A peer whose METADATA arrived: its bitfield is taken and it starts receiving this
     * scheduler's data events.
     */
    public void addPeer(DataChannel<T> dataChannel, JSONArray field) {
        dataChannel.initBitField(field);
        dataChannel.setMsgListener(this);
        peerManager.addPeer(dataChannel.remotePeerId, dataChannel);
        Logger.i("add peer " + dataChannel.remotePeerId + ", peers " + getPeersNum());
    }

    public void breakOffPeer(DataChannel<T> dataChannel) {
        if (dataChannel == null) return;
        peerManager.removePeer(dataChannel.remotePeerId, dataChannel);
        subscribers.remove(dataChannel.remotePeerId);
        requests.removePeerFromAll(dataChannel.remotePeerId);
        dataChannel.unregisterMsgListener();
    }

    public abstract void handshakePeer(DataChannel<T> dataChannel);

    public abstract SegmentBase loadSegment(SegmentBase segment, Map<String, String> headers);

    public abstract Piece loadPiece(Piece piece, Map<String, String> headers);

    public abstract boolean isSequential();

    /**
     * The number of peers about to join (from a peers list).
     */
    public void notifyPeersLoaded(int num) {
    }

    public void destroy() {
        for (DataChannel dc : peerManager.getPeers()) {
            dc.unregisterMsgListener();
        }
        peerManager.clear();
        requests.clear();
        subscribers.clear();
    }

    public int getPeersNum() {
        return peerManager.getPeerCount();
    }

    public boolean hasIdlePeers() {
        return peerManager.hasIdlePeers();
    }

    /**
     * Asks the connected peers for more peers.
     */
    public void requestPeers() {
        for (DataChannel dc : peerManager.getConnectedPeers()) {
            dc.sendMsgGetPeers();
        }
    }

    public List<String> getPeerIds() {
        return peerManager.getPeerIds();
    }

    protected void increasePeerCount(T id) {
        snPeerMap.merge(id, 1, Integer::sum);
    }

    protected void decreasePeerCount(T id) {
        snPeerMap.computeIfPresent(id, (k, v) -> v > 1 ? v - 1 : null);
    }

    /**
     * A segment has started loading (from a peer's PIECE or over HTTP).
     */
    protected void onHttpRequest(long sn, String segId, Object tag) {
        if (LoggerUtil.isDebug()) Logger.d("loading sn " + sn + " segId " + segId);
    }

    /**
     * A segment became local: it joins the held ids and every connected peer hears HAVE.
     */
    protected void notifySegmentAdded(long sn) {
        addHeld(sn);
        for (DataChannel dc : peerManager.getConnectedPeers()) {
            dc.sendMsgHave(sn, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void addHeld(long sn) {
        synchronized (monitor) {
            ((Set<Object>) segmentSet).add(sn);
        }
    }

    /**
     * A peer timed out: it is no longer counted on for its requests.
     */
    protected void onPeerTimeout(String peerId) {
        requests.removePeerFromAll(peerId);
    }

    /**
     * A request to a peer timed out.
     */
    protected void onDataChannelSegmentFailed(DataChannel dataChannel, long sn, String segId, String reason) {
        if (dataChannel != null) {
            dataChannel.downloadTimeout();
            onPeerTimeout(dataChannel.remotePeerId);
        }
    }

    public void reportP2pDownloaded(long sn, int bytes, int speed) {
        p2pDownloaded.addAndGet(bytes);
        final P2pStatisticsListener l = listener;
        if (l != null) mainHandler.post(() -> l.onP2pDownloaded(bytes, speed));
    }

    public void onHttpDownloaded(long bytes) {
        httpDownloaded.addAndGet(bytes);
        final P2pStatisticsListener l = listener;
        if (l != null) mainHandler.post(() -> l.onHttpDownloaded(bytes));
    }

    public long getP2pDownloaded() {
        return p2pDownloaded.get();
    }

    public long getP2pUploaded() {
        return p2pUploaded.get();
    }

    public long getHttpDownloaded() {
        return httpDownloaded.get();
    }

    public void decreP2pDownloadedBy(long bytes) {
        p2pDownloaded.addAndGet(-bytes);
    }

    public void decreP2pUploadedBy(long bytes) {
        p2pUploaded.addAndGet(-bytes);
    }

    public void decreHttpDownloadedBy(long bytes) {
        httpDownloaded.addAndGet(-bytes);
    }

    @Override
    public void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size) {
        p2pUploaded.addAndGet(size);
        final P2pStatisticsListener l = listener;
        if (l != null) mainHandler.post(() -> l.onP2pUploaded(size));
    }

    @Override
    public void onDataChannelPieceAbort(DataChannel dc, long sn, String segId, String reason) {
        Logger.w("peer " + dc.remotePeerId + " aborted piece " + sn + ": " + reason);
    }

    @Override
    public void onDataChannelDisconnect(DataChannel dc) {
        Logger.i("peer " + dc.remotePeerId + " disconnected");
    }

}
