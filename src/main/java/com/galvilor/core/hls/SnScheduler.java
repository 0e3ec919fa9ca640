/*
 * Loads HLS segments by sequence number (sn) for a peer-to-peer engine. A blocking loadSegment
 * call takes each segment from one of four sources: the local segment cache, idle peers that
 * advertise the sn, a subscribed parent peer, or HTTP. It then waits on a guarded object keyed by
 * segment id for the result. Data-channel callbacks keep per-peer bitfields and peer counts up to
 * date, release the requestLatch or liveLatch that loadSegment may be blocked on, serve peer
 * requests from the cache and, in live mode, start prefetching from idle peers. In the live
 * subscription tree a parent pushes segments to its subscribers, and any change of subscribe level
 * is passed on to all of them.
 */
package com.galvilor.core.hls;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PieceData;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class SnScheduler extends P2pScheduler<Long> {

    /**
     * Segment the current loadSegment call is serving, cleared on every return; live prefetching
     * runs only while it is null.
     */
    private volatile SegmentBase currentSegment = null;
    /**
     * Per-sn monitors created by getWaitLock and removed by notifyWaiter; access is guarded by
     * this.
     */
    private Map<Long, Object> waitLocks = new HashMap<>();
    volatile SegmentManager segmentManager;
    /**
     * Sn of the most recent loadSegment call; it is never reset, and it is the base for prefetch
     * scans and for deciding whether a peer request should wait.
     */
    private volatile long currentSN;
    /**
     * Filled when a peer response is stored; used to resolve the segId of peer requests that
     * arrive without one or after a wait.
     */
    Map<Long,String> snToSegId;
    /**
     * Set on a cache hit or after a successful remain-wait; prefetching needs it to be nonzero,
     * and live responses older than lastHitSN - 1 are discarded.
     */
    long lastHitSN;
    /**
     * Set when a segment is requested from a peer and cleared on each HTTP load; it feeds the live
     * hang-up decision together with isUploader, which any peer request sets.
     */
    private volatile boolean isReceiver;
    private volatile boolean isUploader;
    private Runnable checkRunnable;
    /**
     * Prefetch is skipped while currentSN is within 30 of this value, once it is positive.
     */
    long lastPrefetchSN = -1;
    /**
     * Upper bound on unheld sns one prefetch pass examines, and the offset ahead of currentSN
     * where the scan starts.
     */
    private int maxCheckCount;
    private int checkStep;
    /**
     * Bounds of the on-demand (VOD) playlist, taken from TrackerClient; live mode leaves endSN at
     * -1 and never reads it.
     */
    private long endSN = -1;
    private long startSN = 0;
    /**
     * Serialises the idle-peer lookup and request step of loadSegment.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Latch of the single thread waiting for an sn already being requested; released from several
     * callbacks, each of which copies it to a local before counting down.
     */
    private CountDownLatch requestLatch;
    /**
     * Released by onDataChannelHave for requestingSN or by a newly accepted subscriber.
     */
    private CountDownLatch liveLatch; // for live
    /**
     * Sn awaited during a live hang-up; onDataChannelHave sets it to 0 when a peer announces it,
     * which tells loadSegment to rescan connected peers.
     */
    private volatile long requestingSN;
    /**
     * In subscribe admission, 1000000 / 3500 gives a per-subscriber need of 285 and, times 1.1, a
     * safe average of 313.
     */
    int bandwidthLimit = 1000000;      // 可用总上行带宽

    private Runnable waitForPeerRunnable;
    /**
     * While true, loadSegment waits for the peer list to finish loading before using HTTP; it is
     * cleared once a waited request misses.
     */
    public volatile boolean waitForPeer;
    /**
     * Last nonzero count from notifyPeersLoaded, compared with getPeersNum to tell whether every
     * peer has loaded.
     */
    public int loadedPeersNum = 0;
    /**
     * Number of peers asked in the last prefetch pass that completed; getCheckDelay derives the
     * next check interval from it.
     */
    int prefetchCount = 0;

    public SnScheduler(P2pConfig config, P2pStatisticsListener listener, boolean live) {
        super(config, listener, live);
        this.live = live;
        Logger.i("Use SnScheduler");
        checkRunnable = new PeerCheckRunnable(this);
        // Live mode scans at most 2 sns ahead; VOD scans up to 150 and schedules the first peer
        // check, 3000 ms away because prefetchCount is still 0.
        if (live) {
            maxCheckCount = 2;
            checkStep = 1;
        } else {
            maxCheckCount = 150;
            checkStep = 1;
            endSN = TrackerClient.getEndSN();
            startSN = TrackerClient.getStartSN();
            mainHandler.postDelayed(checkRunnable, getCheckDelay());
        }
        snToSegId = new ConcurrentHashMap<>();
        segmentSet = new HashSet<>();
        snPeerMap = new ConcurrentHashMap<>();

        waitForPeer = config.isWaitForPeer();
        if (waitForPeer) {
            // When the wait-for-peer timeout expires, ClearLoadingFlagTask runs on the main
            // handler.
            waitForPeerRunnable = new ClearLoadingFlagTask(this);
            mainHandler.postDelayed(waitForPeerRunnable, config.getWaitForPeerTimeout());
        }

        long maxBufferSize = config.getMaxBufferSize();
        long diskCacheSizeLimit = 0;
        // Only VOD gets a disk cache, sized by the max buffer size; live keeps a disk limit of 0
        // and only the memory count limit.
        if (!live) {
            diskCacheSizeLimit = maxBufferSize;
        }

        int memoryCacheCountLimit = config.getMemoryCacheCountLimit();

        if (LoggerUtil.isDebug()) {
            Logger.d("scheduler cacheDir: "+ TrackerClient.getCacheDir());
        }

        segmentManager = new SegmentManager(memoryCacheCountLimit,
                diskCacheSizeLimit, TrackerClient.getCacheDir());
        // Cache events are routed back to this scheduler through SegmentCacheListener.
        segmentManager.setListener(new SegmentCacheListener(this));
    }

    /**
     * Registers the peer in the base class, then raises the peer count of each sn in its list that
     * this node lacks. While a loadSegment call is waiting for peers with its sn marked pending,
     * the new peer is asked urgently (true flag) if it has that sn. Otherwise, once every peer has
     * loaded, the waiter is released and the pending entry dropped, so loadSegment falls back.
     */
    @Override
    public void addPeer(DataChannel<Long> dataChannel, JSONArray segList) {
        super.addPeer(dataChannel, segList);
        for (int i = 0; i < segList.size(); i++) {
            // Count each sn the new peer holds that we do not hold ourselves.
            Long sn = segList.getLong(i);
            if (!segmentSet.contains(sn))
                increasePeerCount(sn);
        }

        if (waitForPeer && currentSegment != null) {
            long sn = currentSegment.getSN();
            String remotePeerId = dataChannel.remotePeerId;
            if (requests.isPending(sn)) {
                if (dataChannel.bitFieldHas(sn)) {
                    Logger.i("found initial seg "+sn+" from peer "+remotePeerId);
                    requests.add(sn, remotePeerId);
                    dataChannel.sendRequestSegmentMsg(sn, true);
                } else {
                    if (loadedPeersNum == getPeersNum()) {
                        CountDownLatch latch = requestLatch;
                        if (latch != null) {
                            latch.countDown();
                        }
                        requests.remove(sn);
                    }
                }
            }
        }
    }

    /**
     * Removes one holder from the count of every sn in the departing peer's bitmap, then clears
     * the subscription if this peer was the parent.
     */
    @Override
    public void breakOffPeer(DataChannel<Long> dc) {
        super.breakOffPeer(dc);
        if (dc != null) {
            try {
                Set<Long> targetBitMap = dc.getBitmap();
                for (long sn : targetBitMap) {
                    decreasePeerCount(sn);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        unsubscribeParentIfLost(dc);
    }

    /**
     * Cancels HTTP loads and clears guarded objects and wait locks; threads already waiting on a
     * removed lock wake only when their timed wait ends. Both posted runnables are removed and the
     * cache is released on a pool thread.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("SnScheduler destroy");
        SegmentHttpLoader.cancelAllRequests();
        GuardedObject.clear();
        synchronized (this) {
            waitLocks.clear();
        }
        mainHandler.removeCallbacks(checkRunnable);
        mainHandler.removeCallbacks(waitForPeerRunnable);
        FixedThreadPool.getInstance().execute(new ReleaseCacheTask(this));
    }

    @Override
    public void handshakePeer(DataChannel<Long> dataChannel) {
        if (dataChannel != null) {
            if (LoggerUtil.isDebug())
                Logger.d("sendMetaData to " + dataChannel.remotePeerId);
            // Sends a copy of segmentSet, so later changes to the set are not seen while the
            // message is built.
            dataChannel.sendMetaData(new HashSet<>(segmentSet), true, getPeersNum());
        }
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    /**
     * Piece loading is not supported by this scheduler; the result is always null.
     */
    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }


    /**
     * Runs on the player's loading thread and blocks until the segment arrives through the guard
     * or downloadTimeout elapses. Every branch either starts a load or registers interest, then
     * ends in guard.get, either directly or at the common wait at the end.
     */
    @Override
    public SegmentBase loadSegment(SegmentBase segment, final Map<String, String> headers) {
        // 阻塞下载，返回null或者SegmentBase
        final String segId = segment.getSegId();
        final long sn = segment.getSN();

        // The guard keyed by segId exists before any load starts; results are delivered by segId,
        // as GuardedObject.fireEvent does in loadFromPeerOrHttp.
        GuardedObject<SegmentBase> guard = GuardedObject.create(segId);

        long bufferTime = HlsPredictor.getInstance().getAvailableDurationMs();
        Logger.i("HlsPredictor bufferTime: " + bufferTime);

        if (config.getPlayerInteractor() != null) {
            // 有PlayerInteractor
            FutureTask task = new FutureTask(new BufferedDurationCallable(this));
            mainHandler.post(task);
            long bufferTimeFromPlayer = 6000;
            try {
                bufferTimeFromPlayer = (long) task.get(100, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
            if (bufferTimeFromPlayer >= 0) {
                Logger.i("onBufferedDuration: " + bufferTimeFromPlayer);
                bufferTime = bufferTimeFromPlayer;
            }
        }
        Logger.i("bufferTime: " + bufferTime);

        currentSN = segment.getSN();
        currentSegment = segment;

        SegmentManager manager = segmentManager;
        // Order of choice: a cache hit first, then HTTP right away when the buffer is low and the
        // node is neither subscribed nor waiting for peers, otherwise a peer-based load.
        if (manager != null && manager.containsSegment(segId)) {
            useCachedSegment(segment);
        } else if (bufferTime <= lowBufferMs && !subscribed && !waitForPeer) {
            Logger.i("low buffer time, http loadSegment " + segId);
            // 从服务器下载
            loadSegmentFromHttp(segment, headers);
        } else {
            // Peer timeout budget, e.g. a 10000 ms buffer with a 2000 ms HTTP load time gives
            // 8000, capped at dcDownloadTimeout. While subscribed, a budget below 3500 is raised
            // to 3500. Waiting for peers replaces the budget with waitForPeerTimeout.
            long timeout = bufferTime - config.getHttpLoadTime();
            if (waitForPeer) {
                timeout = config.getWaitForPeerTimeout();
            } else if (timeout > config.getDcDownloadTimeout()) {
                timeout = config.getDcDownloadTimeout();
            } else if (timeout < 3500 && subscribed) {
                timeout = 3500;  // 不小于3.5s
            }

            // While waiting for peers: a peer holding the sn is asked directly. Otherwise the sn
            // is marked pending until the peers finish loading, so addPeer or notifyPeersLoaded
            // can settle it, or, if every peer has loaded, HTTP is used.
            if (waitForPeer) {
                if(snPeerMap.containsKey(sn)) {
                    for (DataChannel channel : peerManager.getPeers()) {
                        if (channel.bitFieldHas(sn)) {
                            Logger.i("waitForPeer found sn %d from peer %s", sn, channel.remotePeerId);
                            requestSegmentFromPeer(channel, segment, headers, timeout, false);
                            SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
                            currentSegment = null;
                            return segmentBase;
                        }
                    }
                }
                if (loadedPeersNum == 0 || loadedPeersNum != getPeersNum()) {
                    // peers没有加载完成
                    Logger.w("wait for peer to load " + sn);
                    requests.addPending(sn);
                } else {
                    // peers已经加载完成 http下载
                    loadSegmentFromHttp(segment, headers);
                    SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
                    currentSegment = null;
                    return segmentBase;
                }
            }

            // In a subscription: if the parent has the sn and is idle, it is asked; if it is busy
            // downloading, HTTP is used. If it lacks the sn and the buffer is 3500 ms or less,
            // HTTP is used and the subscription is dropped.
            if (subscribed && parentChannel != null) {
                if (parentChannel.bitFieldHas(sn)) {
                    if (parentChannel.isDownloading()) {
                        Logger.i("subscribeParent is downloading");
                        loadSegmentFromHttp(segment, headers);
                        SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
                        currentSegment = null;
                        return segmentBase;
                    }
                    Logger.i("found sn %d from parent %s", sn, parentChannel.remotePeerId);
                    requestSegmentFromPeer(parentChannel, segment, headers, timeout, false);
                    SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
                    currentSegment = null;
                    return segmentBase;
                } else {
                    // 不含有sn
                    if (bufferTime <= 3500) {
                        Logger.i("subscribeMode but low buffer time, http loadSegment " + segId);
                        loadSegmentFromHttp(segment, headers);
                        SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
                        parentChannel.resetContinuousHits(0);
                        unsubscribeFromParent("subscribeMode but low buffer time");
                        currentSegment = null;
                        return segmentBase;
                    } else {
                        Logger.i("under subscribe to " + parentChannel.remotePeerId);
                    }
                    // Marks the sn as requested from the parent without sending anything, so the
                    // latch wait below waits for the parent's push.
                    requests.add(sn, parentChannel.remotePeerId);
                }
            }

            // Someone already asked for this sn (a prefetch, or the parent marked above). Wait for
            // that transfer rather than asking again. Only one such waiter at a time, because
            // requestLatch must be null (checked and set in one step; the waiter keeps its latch in
            // a local). The latch is released by a response, a download error, not-found, a
            // segment failure while subscribed, parent loss, or zero peers loaded.
            CountDownLatch latch = null;
            synchronized (this) {
                if (requests.isRequesting(sn) && requestLatch == null) latch = requestLatch = new CountDownLatch(1);
            }
            if (latch != null) { // 已经在请求目标文件
                Logger.i("waiting for requesting sn " + sn);
                // 等待文件
                try {
                    // The wait is capped at 5000 ms, e.g. a budget of 8000 waits 5000.
                    long waitTime = timeout;
                    long maxWaitTime = 5000;
                    if (waitTime > maxWaitTime) {
                        waitTime = maxWaitTime;
                    }
                    try {
                        Logger.i("latch await for "+waitTime);
                        latch.await(waitTime, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Cleared in finally, so a later call can install its own latch even after an
                    // interrupt.
                    requestLatch = null;
                }
                // The transfer may have finished during the wait, so the cache is checked again
                // first.
                manager = segmentManager;
                if (manager != null && manager.containsSegment(segId)) {
                    useCachedSegment(segment);
                } else {
                    // 从peer下载只剩下一点未下载完
                    if (waitForPeer) {
                        // The first miss after waiting ends wait-for-peer mode for the rest of the
                        // session.
                        waitForPeer = false;
                    }
                    DataChannel channel = null;
                    String peerId = requests.getPeerId(sn);
                    if (peerId != null) {
                        channel = peerManager.getPeer(peerId);
                    }
                    byte[] tmpBuf = new byte[0];
                    if (channel != null) {
                        try {
                            // 降级处理，判断是否该peer已经下载了一部分数据
                            tmpBuf = channel.getLoadedBuffer();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.getInstance().report(new EngineException(e));
                        }
                    }

                    // Resumes with an HTTP range only if the server supports ranges, the peer's
                    // current buffer is this sn and the partial length passes
                    // UtilFunc.isVideoContentType; otherwise the whole segment is fetched.
                    if (TrackerClient.isHttpRangeSupported() && channel != null
                            && channel.getCurrentBufSN() == sn && UtilFunc.isVideoContentType(tmpBuf.length)) {
                        Logger.i("miss cache, target has loaded partial");
                        continueHttpDownload(tmpBuf, segment, headers);
                    } else {
                        // 从服务器下载
                        Logger.i("miss cache turn to http loadSegment " + segId);
                        if (channel != null)
                            channel.checkIfNeedChoke();
                        loadSegmentFromHttp(segment, headers);
                    }

                    DataChannel<Long> parent = parentChannel;
                    // A miss while subscribed resets the parent's hit count and ends the
                    // subscription.
                    if (parent != null) {
                        parent.resetContinuousHits(0);
                        unsubscribeFromParent("subscribe timeout");
                    }
                }
            } else {
                // 没在请求目标文件
                if (LoggerUtil.isDebug())
                    Logger.d("isUploader " + isUploader + " isReceiver " + isReceiver);
                // 加锁
                lock.lock();
                // Time spent looking for peers, including a live hang-up, is later taken out of
                // the timeout.
                long startTime = System.currentTimeMillis();
                List<DataChannel> findings = null;
                if (!hasIdlePeers()) {
                    if (LoggerUtil.isDebug())
                        Logger.d("no idle peers");
                } else {
                    findings = new ArrayList<>();
                    // Idle peers are scanned only if snPeerMap says someone has the sn, and at
                    // most simultaneousTargetPeers of them are taken.
                    if (snPeerMap.containsKey(sn)) {
                        int foundNum = 0;
                        // 遍历idlePeers
                        for (DataChannel dc : peerManager.getIdlePeers()) {
                            if (dc.bitFieldHas(sn)) {
                                Logger.i("found sn %d from peer %s", sn, dc.remotePeerId);
                                ++foundNum;
                                findings.add(dc);
                                if (foundNum == config.getSimultaneousTargetPeers()) {
                                    break;
                                }
                            }
                        }
                    }
                    // Live with no holder: both roles are reset each time. The call hangs up when
                    // it has no subscribers and either it was a receiver or, if it was not
                    // uploading, with 80% chance (Math.random() > 0.2).
                    if (findings.size() == 0 && live) {
                        boolean wasReceiver = isReceiver;
                        boolean wasUploader = subscribers.size() > 0 || isUploader;
                        isReceiver = false;
                        isUploader = false;
                        // 判断是否需要挂起流程
                        boolean needHangUp = false;
                        if (subscribers.size() <= 0 && (wasReceiver || (!wasUploader && Math.random() > 0.2))) {
                            // 挂起流程
                            needHangUp = true;
                        }

                        // Only one hang-up runs at a time, waiting at most 4500 ms for the sn to
                        // be announced or a subscriber to arrive.
                        if (needHangUp && liveLatch == null) {
                            requestingSN = sn;
                            Logger.i("getTargetPeerBySN start hangup");
                            liveLatch = new CountDownLatch(1);
                            try {
                                long waitTime = timeout;
                                long maxWaitTime = 4500;
                                if (waitTime > maxWaitTime) {
                                    waitTime = maxWaitTime;
                                }
                                try {
                                    Logger.i("liveLatch await for "+waitTime);
                                    liveLatch.await(waitTime, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                liveLatch = null;
                            }

                            // A requestingSN of 0 means the sn was announced during the wait, so
                            // all connected peers are searched, not only idle ones.
                            if (requestingSN == 0) {
                                // 直接尝试向对端请求
                                int foundNum = 0;
                                // 遍历connList
                                for (DataChannel dc : peerManager.getConnectedPeers()) {
                                    if (dc.bitFieldHas(sn)) {
                                        Logger.i("found sn %d from peer %s", sn, dc.remotePeerId);
                                        ++foundNum;
                                        findings.add(dc);
                                        if (foundNum == config.getSimultaneousTargetPeers()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                long endTime = System.currentTimeMillis();
                long costTime = endTime - startTime;
                // E.g. a budget of 8000 minus a 4500 ms hang-up leaves 3500; any result below 3000
                // is raised to 3000.
                timeout -= costTime;
                if (timeout < 3000)
                    timeout = 3000;

                if (findings != null && findings.size() > 0) {
                    boolean httpRangeRequested = false;
                    // Every peer found is asked, but only the first may continue over an HTTP
                    // range, so at most one range download follows.
                    for (DataChannel channel : findings) {
                        Logger.i("request ts from peer %s timeout %d", channel.remotePeerId, timeout);
                        requestSegmentFromPeer(channel, segment, headers, timeout, httpRangeRequested);
                        httpRangeRequested = true;
                    }
                } else {
                    Logger.i("no peer target, http loadSegment " + segId);
                    loadSegmentFromHttp(segment, headers);
                }
                lock.unlock();
            }
        }

        // Common wait for all paths that did not return early; currentSegment is cleared after it
        // whatever the result.
        SegmentBase segmentBase = guard.get(config.getDownloadTimeout());
        if (segmentBase != null) {
            Logger.i("loadSegment ret sn "+sn+" size "+segmentBase.getBufLength());
        } else {
            Logger.w("loadSegment "+sn+" ret is null");
        }
        currentSegment = null;
        return segmentBase;
    }

    /**
     * Matters only while waiting for peers: a count of 0 releases the waiting call, and any other
     * count is stored for the all-loaded comparison.
     */
    @Override
    public void notifyPeersLoaded(int num) {
        Logger.i("notifyPeersLoaded "+num);
        if (waitForPeer) {
            if (num == 0) {
                CountDownLatch latch = requestLatch;
                if (latch != null)
                    latch.countDown();
            } else {
                loadedPeersNum = num;
            }
        }
    }

    @Override
    public void onDataChannelDisconnect(DataChannel dataChannel) {
        // The parent check runs before the base class handles the disconnect.
        unsubscribeParentIfLost(dataChannel);
        super.onDataChannelDisconnect(dataChannel);
    }

    /**
     * If this peer was the only one asked for the sn, the request entry is dropped and the waiting
     * call is woken so it can fall back. If others were asked, only this peer is removed; with no
     * entry nothing changes.
     */
    @Override
    public void onDataChannelDownloadError(DataChannel dataChannel, String segId, long sn) {
        Logger.w("datachannel download error "+sn+" from "+dataChannel.remotePeerId);
        int num = requests.peerCount(sn);
        if (num == 1) {
            requests.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        } else if (num > 1) {
            requests.removePeer(sn, dataChannel.remotePeerId);
        }
    }

    @Override
    public void onDataChannelHave(DataChannel dc, long sn, String segId) {
        String remotePeerId = dc.remotePeerId;
        if (LoggerUtil.isDebug())
            Logger.d("dc %s have %d", remotePeerId, sn);

        // The peer count rises only for sns this node lacks, matching addPeer.
        dc.bitFieldAdd(sn);

        if (!segmentSet.contains(sn))
            increasePeerCount(sn);

        // Ends a live hang-up waiting for exactly this sn and sets requestingSN to 0 as the found
        // signal.
        if (live && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn + " from " + remotePeerId);
            requestingSN = 0;
            CountDownLatch latch = liveLatch;
            if (latch != null)
                latch.countDown();
        }

        // A new announcement can start a prefetch in live mode, but only while no load is in
        // flight and there is no parent.
        if (live && currentSegment == null && !subscribed) {
            prefetchFromPeers();
        }
    }

    @Override
    public void onDataChannelLost(DataChannel dc, long sn, String segId) {
        String remotePeerId = dc.remotePeerId;
        if (LoggerUtil.isDebug())
            Logger.d("dc %s lost %d", remotePeerId, sn);

        dc.bitFieldRemove(sn);
        decreasePeerCount(sn);
    }

    @Override
    public void onDataChannelPiece(DataChannel channel, PieceData data) {
        if (LoggerUtil.isDebug())
            Logger.d("receive piece " + data.sn + " from " + channel.remotePeerId);
        // The sn and segId from the piece message are passed on to onHttpRequest.
        onHttpRequest(data.sn, data.segId, null);
    }

    @Override
    public void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size) {
        super.onDataChannelPieceAck(dc, segId, sn, size);
    }

    @Override
    public void onDataChannelPieceData(DataChannel dc, long sn, String segId, ByteBuffer piece, int offset,
                                       boolean lastPiece) {
    }

    /**
     * Releases the request the same way as a download error, and also wakes uploads waiting on
     * this sn. The sn is then removed from the peer's bitfield and count, the peer is checked for
     * choking and its hit count reset.
     */
    @Override
    public void onDataChannelPieceNotFound(DataChannel dc, String segId, long sn) {
        Logger.i("piece %d not found", sn);

        int num = requests.peerCount(sn);
        if (num == 1) {
            requests.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
            notifyWaiter(sn);
        } else if (num > 1) {
            requests.removePeer(sn, dc.remotePeerId);
        }

        dc.bitFieldRemove(sn);
        decreasePeerCount(sn);

        dc.checkIfNeedChoke();
        dc.resetContinuousHits(0);
    }

    @Override
    public void onDataChannelRequest(DataChannel dc, String segId, long sn, boolean urgent) {
        // Marks this node as an uploader, which changes the next live hang-up decision.
        isUploader = true;
        String remotePeerId = dc.remotePeerId;
        if (LoggerUtil.isDebug())
            Logger.d("onDataChannelRequest " + sn + " from " + dc.remotePeerId);
        SegmentManager manager = segmentManager;
        if (manager == null)
            return;

        // A request may carry no segId; it is then looked up from sns stored from peer responses.
        if (segId == null)
            segId = snToSegId.get(sn);

        if (subscribers.contains(dc.remotePeerId)) {
            // A subscriber asking for this sn moves its edge, so pushes of this or older sns are
            // skipped.
            dc.subscribeEdgeSN = sn;
        }

        if (segId != null && manager.containsSegment(segId)) {
            Logger.i("found seg "+sn+" from bufMgr");
            SegmentBase segmentBase = manager.getSegment(segId);
            if (segmentBase != null) {
                dc.sendBuffer(segmentBase.getBuffer(), segmentBase.getSegId(), segmentBase.getSN());
            } else {
                dc.sendPieceNotFound(segId, sn);
                Logger.i("notify segment removed "+sn);
                if (manager != null)
                    manager.removeSegment(sn, segId);
            }
        } else if (sn >= currentSN) {
            // 等待该sn的分片到达
            Object waitLock = getWaitLock(sn);
            try {
                Logger.i("peer request " + sn + " wait for seg 4s");
                synchronized (waitLock) {
                    waitLock.wait(4 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String _segId = snToSegId.get(sn);
            Logger.i("peer request notify _segId " + _segId + " to "+remotePeerId);
            manager = segmentManager;
            if (_segId == null || manager == null) {
                // _segId为null
                dc.sendPieceNotFound(_segId, sn);
            } else {
                // 在唤醒进程中添加到了bufMgr
                SegmentBase segmentBase = manager.getSegment(_segId);
                if (segmentBase != null) {
                    dc.sendBuffer(segmentBase.getBuffer(), segmentBase.getSegId(), segmentBase.getSN());
                } else {
                    dc.sendPieceNotFound(_segId, sn);
                }
            }
        } else {
            // 没有找到返回pieceNotFound
            dc.sendPieceNotFound(segId, sn);
        }

    }

    @Override
    public void onDataChannelResponse(DataChannel dc, long sn, String segId, byte[] buf, int weight) {
        // Each response is counted as downloaded, even one for a segment already cached.
        reportP2pDownloaded(sn, buf.length, weight);

        SegmentManager manager = segmentManager;
        if (manager != null && !manager.containsSegment(segId)) {
            // 忽略过期的下载
            if (live && sn < lastHitSN - 1) {
                return;
            }

            SegmentBase segment = SegmentBase.newSegment(sn, segId);
            segment.setBuffer(buf);
            segment.setContentType(HlsSegment.getDefaultContentType());

            onSegmentCached(segment.getSN());
            // Mapped before the cache add, which wakes uploads waiting for this sn.
            snToSegId.put(segment.getSN(), segId);
            // Cache insertion is serialised on the base class monitor, and segmentManager is read
            // again inside it.
            synchronized (monitor) {
                if (segmentManager != null) {
                    if (LoggerUtil.isDebug())
                        Logger.d("segment manager add seg %s", segId);
                    segmentManager.putSegment(segId, segment);
                }
            }
            // The waiting call is woken only if this sn was tracked as requested; pushed or
            // repeated responses leave the latch alone.
            if (requests.isRequesting(segment.getSN())) {
                requests.remove(segment.getSN());
                CountDownLatch latch = requestLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }
        }

        if (live && currentSegment == null && !subscribed) {
            prefetchFromPeers();
        }
    }

    /**
     * The first accept wins; this node's level becomes the parent's level plus one and is passed
     * on to its subscribers.
     */
    @Override
    public void onDataChannelSubscribeAccept(DataChannel dc, int level) {
        if (subscribed) {
            return;
        }
        subscribed = true;
        subscribeLevel = level+1;
        parentChannel = dc;
        sendSubscribeLevelToAll();
    }

    @Override
    public void onDataChannelSubscribeLevel(DataChannel dc, int level) {
        if (!subscribed) {
            return;
        }
        // A parent's level change moves this node's level and is passed down the tree.
        subscribeLevel = level + 1;
        Logger.i("set subscribe level to " + subscribeLevel);
        sendSubscribeLevelToAll();
    }

    @Override
    public void onDataChannelSubscribeReject(DataChannel dc, String reason) {
        Logger.w("subscribe rejected, reason " + reason);
        dc.resetContinuousHits(0);
    }

    /**
     * Live only. Checks run in order: subscription disabled, 20 subscribers, level limit,
     * duplicate. From 2 subscribers on, each positive upload speed must reach 285 and the average
     * must reach 313. E.g. speeds 300 and 320 average 310 and are rejected. An accepted subscriber
     * also releases a live hang-up.
     */
    @Override
    public void onDataChannelSubscribeRequest(DataChannel dc) {
        String remotePeerId = dc.remotePeerId;
        if (!live) {
            return;
        }
        int subscribersSize = subscribers.size();
        if (config.getMaxSubscribeLevel() == 0) {
            dc.sendSubscribeReject("Subscribe disabled");
        } else if (subscribersSize >= 20) {
            dc.sendSubscribeReject("Too many subscribers");
        } else if (subscribeLevel >= config.getMaxSubscribeLevel()) {
            dc.sendSubscribeReject("Subscribe level reach " + subscribeLevel);
        } else if (subscribers.contains(remotePeerId)) {
            dc.sendSubscribeReject("Subscriber already exist");
        } else {
            // 已有2个及以上subscriber时检查上行带宽
            if (subscribersSize >= 2) {
                List<Integer> speedList = new ArrayList<>();
                for (String targetId : subscribers) {
                    DataChannel targetDC = peerManager.getPeer(targetId);
                    if (targetDC != null) {
                        int speed = targetDC.getUploadSpeed();
                        speedList.add(speed);
                    }
                }

                int needSpeed = bandwidthLimit / 3500;
                int safeSpeed = (int) (needSpeed * 1.1);
                //统计流量是否够用
                boolean sufficient = true;
                int totalUseful = 0;
                for (int speed: speedList) {
                    if (speed <= 0) {
                        continue;
                    }
                    if (speed < needSpeed) {
                        sufficient = false;
                        break;
                    } else {
                        totalUseful += speed;
                    }
                }

                // The average divides by every subscriber with a channel, including those whose
                // speed was skipped as non-positive.
                int avgSpeed = totalUseful / speedList.size();
                if (avgSpeed < safeSpeed) {
                    // 平均带宽不足
                    sufficient = false;
                }

                if (!sufficient) {
                    dc.sendSubscribeReject("Insufficient upload capability");
                    return;
                }
            }
            subscribers.add(remotePeerId);
            Logger.i("subscribers add "+ remotePeerId);
            CountDownLatch latch = liveLatch;
            if (latch != null) {
                latch.countDown();
            }
            dc.sendSubscribeAccept(subscribeLevel);
        }
    }

    @Override
    public void onDataChannelUnsubscribe(DataChannel dc, String reason) {
        Logger.i("onDataChannelUnsubscribe");
        String remotePeerId = dc.remotePeerId;
        Logger.i("subscribers remove "+remotePeerId+" reason "+reason);
        subscribers.remove(remotePeerId);
    }

    void onSegmentCached(long sn) {
        // Passes the sn on to the base class notifySegmentAdded.
        super.notifySegmentAdded(sn);
    }

    /**
     * Sends the current subscribe level to all subscribers.
     */
    private void sendSubscribeLevelToAll() {
        for (String remotePeerId : subscribers) {
            DataChannel dc = peerManager.getPeer(remotePeerId);
            if (dc != null) {
                dc.sendSubscribeLevel(subscribeLevel);
            }
        }
    }

    /**
     * Tells the parent with a reason, then resets the level to 0 and passes it to subscribers.
     */
    private void unsubscribeFromParent(String reason) {
        if (parentChannel == null) {
            return;
        }

        Logger.w("unsubscribe to " + parentChannel.remotePeerId);
        subscribed = false;
        parentChannel.sendUnsubscribe(reason);
        parentChannel = null;
        subscribeLevel = 0;
        sendSubscribeLevelToAll();
    }

    /**
     * Asks idle peers for upcoming sns this node lacks. VOD wraps to startSN once lastHitSN
     * reaches endSN, unless the cache is full. Each idle peer is used at most once, at most 8
     * peers, and at most maxCheckCount unheld sns are examined. Held sns are skipped without
     * counting. E.g. live with currentSN 50 examines 51 and 52.
     */
    final void prefetchFromPeers() {
        if (getPeersNum() == 0) {
            return;
        }
        if (lastHitSN == 0) {
            return;
        }

        if (waitForPeer) {
            return;
        }

        if (snPeerMap.size() == 0) {
            return;
        }

        if (lastPrefetchSN > 0 && currentSN - lastPrefetchSN <= 30) {
            // 播放SN已在预加载范围内
            return;
        }
        if (LoggerUtil.isDebug())
            Logger.d("-------check peers--------");

        ArrayList<DataChannel> idlePeers = peerManager.getIdlePeers();
        if (idlePeers.size() == 0) {
            return;
        }

        final int max = 8;

        long sn;
        if (live) {
            sn = currentSN + checkStep;
        } else {
            if (lastHitSN >= endSN) {
                if (segmentManager.isFull()) {
                    return;
                }
                sn = startSN;
            } else {
                sn = currentSN + checkStep;
            }
        }

        Set<DataChannel> usedList = new HashSet<>();
        int count = 0;
        while (usedList.size() < max && usedList.size() < idlePeers.size() && count < maxCheckCount) {
            // Returning here when the scan passes endSN leaves prefetchCount unchanged.
            if (!live && sn > endSN) {
                return;
            }
            if (!segmentSet.contains(sn)) {
                if (sn != currentSN && snPeerMap.containsKey(sn) && !requests.isRequesting(sn)) {
                    for (DataChannel dc : idlePeers) {
                        if (!usedList.contains(dc)
                                && dc.bitFieldHas(sn)) {
                            Logger.i("request prefetch %d from peer %s", sn, dc.remotePeerId);
                            dc.sendRequestSegmentMsg(sn, false);
                            usedList.add(dc);
                            requests.add(sn, dc.remotePeerId);
                            break;
                        }
                    }
                }
                ++count;
            }
            ++sn;
        }

        prefetchCount = usedList.size();
    }

    @Override
    protected void onDataChannelSegmentFailed(DataChannel dataChannel, long sn, String tag, String reason) {
        if (dataChannel != null) {
            dataChannel.downloadTimeout();
            onPeerTimeout(dataChannel.remotePeerId);
        }

        if (subscribed) {
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * 3000 ms when the last pass asked no one, else (0.67 + 0.33n) s, about 1660 ms for n = 3.
     */
    final long getCheckDelay() {
        if (prefetchCount == 0) {
            return 3000;
        }
        Double delay = (0.67+0.33*prefetchCount)*1000;
        return delay.longValue();
    }

    /**
     * Matches the parent by remote peer id; unlike unsubscribeFromParent it sends no unsubscribe
     * message, and it also wakes the waiting call.
     */
    private void unsubscribeParentIfLost(DataChannel dc) {
        if (subscribed && parentChannel != null
                && dc.remotePeerId.equals(parentChannel.remotePeerId)) {
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
            subscribed = false;
            parentChannel = null;
            subscribeLevel = 0;
            sendSubscribeLevelToAll();
        }
    }

    /**
     * Pushes a segment to each subscriber that is idle and whose edge is below its sn; the edge
     * and the uploading flag are set before sending. Subscribers with no channel are removed.
     */
    void sendSegmentToSubscribers(SegmentBase segment) {
        Logger.i("Subscribers " + subscribers.size());
        if (segment == null) {
            Logger.w("sendSegmentToSubscribers segment is null");
            return;
        }
        for (String remotePeerId : subscribers) {
            DataChannel dc = peerManager.getPeer(remotePeerId);
            if (dc != null) {
                long sn = segment.getSN();
                if (dc.isUploading() || sn <= dc.subscribeEdgeSN) {
                    Logger.i("subscriber " + dc.remotePeerId + " sn " + sn + " subscribeEdgeSN " + dc.subscribeEdgeSN);
                    continue;
                }
                Logger.i("send seg " + segment.getSegId() + " to subscriber " + remotePeerId);
                dc.subscribeEdgeSN = sn;
                dc.setUploading(true);
                dc.sendBuffer(segment.getBuffer(), segment.getSegId(), sn);
            } else {
                Logger.w("peer is null subscribers remove " + remotePeerId);
                subscribers.remove(remotePeerId);
            }
        }
    }

    /**
     * The timeout budget is handed to the data channel as httpLoadTime, and the request is
     * recorded before the load starts.
     */
    private void requestSegmentFromPeer(DataChannel<Long> dataChannel,
                                        SegmentBase segment, final Map<String, String> headers,
                                        long httpLoadTime, boolean canUseHttpRange) {
        isReceiver = true;
        final String segId = segment.getSegId();
        long sn = segment.getSN();

        requests.add(sn, dataChannel.remotePeerId);

        dataChannel.loadBufferFromPeer(segId, sn, new P2pSegmentLoadCallback(SnScheduler.this, dataChannel, sn, segment, headers, segId),
                httpLoadTime, canUseHttpRange);
    }

    /**
     * Fallback after a peer load. If the peer holds part of this sn and may finish within
     * httpLoadTime - 600 ms (e.g. 2000 gives 1400), it waits on the sn's monitor. After the wait a
     * cached copy is delivered; if there is none, the method runs again with rangeLoad false, so
     * it waits at most once. Otherwise it continues over an HTTP range or falls back to full HTTP.
     */
    void loadFromPeerOrHttp(DataChannel<Long> dataChannel, SegmentBase segment, final Map<String, String> headers, boolean canUseHttpRange, boolean rangeLoad) {
        String segId = segment.getSegId();
        long sn = segment.getSN();

        // 降级处理，判断是否该peer已经下载了一部分数据
        byte[] tmpBuf = new byte[0];
        try {
            tmpBuf = dataChannel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(new EngineException(e));
        }

        int timeout = (int) config.getHttpLoadTime() - 600;
        if (rangeLoad && UtilFunc.isVideoContentType(tmpBuf.length)
                && dataChannel.getCurrentBufSN() == sn && dataChannel.shouldWaitForRemain(timeout)) {
            Object lock = getWaitLock(sn);
            try {
                Logger.i("wait "+timeout+"ms for peer load remain of "+sn);
                synchronized (lock) {
                    lock.wait(timeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SegmentManager manager = segmentManager;
            if (manager != null) {
                SegmentBase bufferedSegment = manager.getSegment(segId);
                if (bufferedSegment != null && bufferedSegment.getBuffer() != null) {
                    lastHitSN = sn;
                    // fire event
                    GuardedObject.fireEvent(segId, bufferedSegment);
                    return;
                }
            }

            loadFromPeerOrHttp(dataChannel, segment, headers, canUseHttpRange, false);
        } else if (TrackerClient.isHttpRangeSupported() && dataChannel.getCurrentBufSN() == sn && canUseHttpRange && UtilFunc.isVideoContentType(tmpBuf.length)) {
            continueHttpDownload(tmpBuf, segment, headers);
            // After a range continuation, the peer is checked for choking only when connections
            // reach a third of the maximum.
            if (peerManager.getPeerCount() >= config.getMaxPeerConns() / 3) {
                dataChannel.checkIfNeedChoke();
            }
        } else {
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http isHttpRangeSupported " + TrackerClient.isHttpRangeSupported());
            // 从服务器下载
            loadSegmentFromHttp(segment, headers);
            dataChannel.checkIfNeedChoke();
        }
    }

    /**
     * Clears isReceiver and records the request through onHttpRequest before the load starts.
     */
    private void loadSegmentFromHttp(final SegmentBase segment, final Map<String, String> headers) {
        isReceiver = false;

        String segId = segment.getSegId();
        onHttpRequest(segment.getSN(), segId, null);
        SegmentHttpLoader.loadSegment(segment, headers, new HttpSegmentLoadCallback(SnScheduler.this, segment, segId));
    }

    /**
     * Counts the partial bytes as peer traffic, then asks only for the rest. E.g.
     * "bytes=1000-4999" with 500 held becomes "bytes=1500-4999", and no Range with 500 held gives
     * "bytes=500-". The caller's header map is changed, and MergedSegmentLoadCallback receives the
     * held bytes.
     */
    private void continueHttpDownload(byte[] tmpBuf, SegmentBase segment, Map<String, String> headers) {
        reportP2pDownloaded(segment.getSN(), tmpBuf.length, 0);
        String range;
        if (headers.containsKey("Range")) {
            // substring(6) strips the "bytes=" prefix.
            String[] rangeSplit = headers.get("Range").substring(6).split("-");
            int startRange = Integer.parseInt(rangeSplit[0]);
            range = "bytes=" + (startRange + tmpBuf.length) + "-";
            if (rangeSplit.length == 2) {
                int endRange = Integer.parseInt(rangeSplit[1]);
                range += endRange;
            }
        } else {
            range = "bytes=" + tmpBuf.length + "-";
        }
        headers.put("Range", range);
        Logger.i("continue download from "+segment.getUrlString()+" range: "+range);
        SegmentHttpLoader.loadSegment(segment, headers, new MergedSegmentLoadCallback(SnScheduler.this, segment, tmpBuf));
    }

    private void useCachedSegment(SegmentBase segment) {
        Logger.i("hit cache " + segment.getSN());
        // The cached segment is handed back on a pool thread while the caller goes on to
        // guard.get.
        lastHitSN = segment.getSN();
        // 多线程返回缓存
        FixedThreadPool.getInstance().execute(new LoadCachedSegmentTask(SnScheduler.this, segment));
    }

    /**
     * Returns one shared monitor per sn, kept until notifyWaiter removes it.
     */
    private synchronized Object getWaitLock(Long sn) {
        if (waitLocks.containsKey(sn)) {
            return waitLocks.get(sn);
        } else {
            Object lock = new Object();
            waitLocks.put(sn, lock);
            return lock;
        }
    }

    /**
     * The lock is removed before notifying, so later waiters get a new one; the order of locks is
     * this, then the sn monitor. With no registered lock nothing happens.
     */
    synchronized void notifyWaiter(Long sn) {
        if (waitLocks.containsKey(sn)) {
            Object lock = waitLocks.get(sn);
            waitLocks.remove(sn);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
