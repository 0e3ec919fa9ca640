package com.galvilor.core.abs;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PieceData;
import com.galvilor.core.piece.Piece;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SegmentScheduler extends P2pScheduler<String> {

    private volatile String lastSegId;
    private ReentrantLock loadLock;
    /**
     * One lock object per segId. It is guarded by the scheduler's monitor and dropped once
     * notified.
     */
    private Map<String, Object> waiters;
    volatile SegmentManager segmentManager;

    public SegmentScheduler(P2pConfig config, P2pStatisticsListener listener, boolean enablePDN) {
        super(config, listener, enablePDN);
        loadLock = new ReentrantLock();
        waiters = new HashMap<>();

        enableMeshStream = enablePDN;
        Logger.i("Use IdScheduler");

        localSegIds = new HashSet<>();
        segmentPeerCounts = new ConcurrentHashMap<>();

        long maxBufferSize = config.getMaxBufferSize();
        // With enablePDN the manager is given 0 as maxBufferSize.
        if (enableMeshStream)
            maxBufferSize = 0;
        int memoryCacheCountLimit = config.getMemoryCacheCountLimit();
        if (LoggerUtil.isDebug()) Logger.d("scheduler cacheDir: "+ TrackerClient.getCacheDir());
        segmentManager = new SegmentManager(memoryCacheCountLimit, maxBufferSize, TrackerClient.getCacheDir());
        segmentManager.setObserver(new ManagerObserver(this));
    }

    @Override
    public void addPeer(DataChannel<String> dataChannel, JSONArray offerLocalIds) {
        super.addPeer(dataChannel, offerLocalIds);

        // Makes sure a waiter exists for every id the new peer offers that isn't local yet.
        for (int i = 0; i < offerLocalIds.size(); i++) {
            String id = offerLocalIds.getString(i);
            if (!localSegIds.contains(id)) {
                waiterFor(id);
            }
        }
    }

    @Override
    public void breakOffPeer(DataChannel<String> dataChannel) {
        super.breakOffPeer(dataChannel);
        if (dataChannel != null) {
            // Exceptions are caught so a broken bitmap can't stop the teardown. Counts already
            // decreased stay decreased.
            try {
                Iterator iterator = dataChannel.getBitmap().iterator();
                while (iterator.hasNext()) {
                    String segId = (String) iterator.next();
                    decreasePeerCount(segId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handshakePeer(DataChannel<String> dataChannel) {
        if (dataChannel != null) {
            // A copy is sent, so later changes to localSegIds don't touch the message.
            dataChannel.sendMetaData(new HashSet<>(localSegIds), false, getPeersNum());
        }
    }

    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }

    @Override
    public SegmentBase loadSegment(SegmentBase segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        // The guarded object is created before any load starts. Its result is returned at the end,
        // waiting at most getDownloadTimeout().
        GuardedObject guardedObject = GuardedObject.create(segId);
        // A repeat request for the previous segment skips the 10000 ms fallback in
        // getBufferTime().
        if (segment.getSegId().equals(lastSegId)) {
            skipNextBuffer();
        }
        long bufferTime = getBufferTime();
        Logger.i("bufferTime: " + bufferTime);
        lastSegId = segment.getSegId();
        // A cache hit is served on the pool thread, never from a peer or over HTTP.
        SegmentManager manager = segmentManager;
        if (manager != null && manager.hasSegment(segId)) {
            Logger.i("hit cache " + segment.getSegId());
            FixedThreadPool.getInstance().execute(new CachedSegmentTask(this, segment));
        } else if (bufferTime > minP2pBufferTime) {
            int remainTime = (int) (bufferTime - config.getHttpLoadTime());
            // The peer timeout is the smaller of remainTime and getDcDownloadTimeout().
            int timeout = remainTime > config.getDcDownloadTimeout() ? config.getDcDownloadTimeout() : remainTime;
            loadLock.lock();
            List<DataChannel> targetPeers;
            if (!hasIdlePeers()) {
                if (LoggerUtil.isDebug()) {
                    Logger.d("no idle peers");
                }
                targetPeers = null;
            } else {
                targetPeers = new ArrayList<>();
                if (segmentPeerCounts.containsKey(segId)) {
                    int found = 0;
                    // At most getSimultaneousTargetPeers() peers are picked, and only those whose
                    // bitfield has segId.
                    for (DataChannel peer : peerManager.getCandidatePeers()) {
                        if (peer.bitFieldHas(segId)) {
                            Logger.i("found segId %s from peer %s", segId, peer.remotePeerId);
                            found++;
                            targetPeers.add(peer);
                            if (found == config.getSimultaneousTargetPeers()) {
                                break;
                            }
                        }
                    }
                }
            }
            if (targetPeers != null && targetPeers.size() > 0) {
                boolean isRetry = false;
                // Only the first peer request is sent with isRetry false; the rest have it true.
                for (DataChannel peer : targetPeers) {
                    Logger.i("request ts from peer %s timeout %d", peer.remotePeerId, timeout);
                    loadFromPeer(peer, segment, headers, timeout, isRetry);
                    isRetry = true;
                }
            } else {
                Logger.i("no peer target, http loadSegment " + segId);
                loadFromHttp(segment, headers);
            }
            loadLock.unlock();
        } else {
            Logger.i("low buffer time, http loadSegment " + segId);
            loadFromHttp(segment, headers);
        }
        return (SegmentBase) guardedObject.get(config.getDownloadTimeout());
    }

    @Override
    public void destroy() {
        super.destroy();
        //释放资源
        Logger.i("IdScheduler destroy");
        // The manager is released on a pool thread. The field is volatile, so other threads see it
        // go null.
        SegmentHttpLoader.cancelAllRequests();
        GuardedObject.clear();
        synchronized (this) {
            waiters.clear();
        }
        FixedThreadPool.getInstance().execute(new ManagerReleaseTask(this));
    }

    @Override
    public void onDataChannelHave(DataChannel dataChannel, long sn, String segId) {
        String dcPeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) {
            Logger.d("dc %s have %s", dcPeerId, segId);
        }
        dataChannel.bitFieldAdd(segId);
        if (!localSegIds.contains(segId))
            waiterFor(segId);
    }

    @Override
    public void onDataChannelLost(DataChannel dataChannel, long sn, String segId) {
        String dcPeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) {
            Logger.d("dc %s lost %s", dcPeerId, segId);
        }
        dataChannel.bitFieldRemove(segId);
        decreasePeerCount(segId);
    }

    @Override
    public void onDataChannelPieceData(DataChannel dataChannel, long sn, String segId, ByteBuffer piece, int offset, boolean lastPiece) {

    }

    @Override
    public boolean isSequential() {
        return false;
    }

    @Override
    public void onDataChannelDownloadError(DataChannel dataChannel, String segId, long sn) {
        Logger.w("datachannel download error "+ segId +" from "+dataChannel.remotePeerId);
        // With one tracked peer the whole entry is removed. With more, only this peer is removed
        // so the others keep going. A count of 0 changes nothing.
        int errorCount = requestTracker.count(segId);
        if (errorCount == 1) {
            requestTracker.remove(segId);
        } else if (errorCount > 1) {
            requestTracker.removePeer(segId, dataChannel.remotePeerId);
        }
    }

    @Override
    public void onDataChannelPiece(DataChannel dataChannel, PieceData piece) {
        if (LoggerUtil.isDebug())
            Logger.d("receive piece " + piece.segId + " from " + dataChannel.remotePeerId);
        markSegmentLoading(piece.segId, null);
    }

    @Override
    public void onDataChannelPieceNotFound(DataChannel dataChannel, String segId, long sn) {
        Logger.i("piece %s not found", segId);
        int errorCount = requestTracker.count(segId);
        // When the last tracked peer reports not-found, waiters are woken at once instead of
        // running out their timeout.
        if (errorCount == 1) {
            requestTracker.remove(segId);
            notifyWaiter(segId);
        } else if (errorCount > 1) {
            requestTracker.removePeer(segId, dataChannel.remotePeerId);
        }
        dataChannel.bitFieldRemove(segId);
        decreasePeerCount(segId);
        dataChannel.checkIfNeedChoke();
    }

    @Override
    public void onDataChannelPieceAck(DataChannel dataChannel, String segId, long sn, long size) {
        super.onDataChannelPieceAck(dataChannel, segId, sn, size);
    }

    @Override
    public void onDataChannelRequest(DataChannel dataChannel, String segId, long sn, boolean urgent) {
        if (LoggerUtil.isDebug()) Logger.d("onDataChannelRequest "+segId+" thread: "+Thread.currentThread().getName());
        SegmentManager manager = segmentManager;
        if (manager != null && segId != null) {
            // Found in cache: send it. If it vanished between the check and the get, reply
            // not-found and drop it from the manager.
            if (manager.hasSegment(segId)) {  //  请求的片段有缓存
                Logger.i("found seg "+ segId +" from bufMgr");
                SegmentBase seg = manager.getSegment(segId);
                if (seg != null) {
                    dataChannel.sendBuffer(seg.getBuffer(), seg.getSegId(), seg.getSN());
                } else {
                    dataChannel.sendPieceNotFound(segId, sn);
                    Logger.i("notify segment removed "+segId);
                    if (manager != null) {
                        manager.removeSegment(sn, segId);
                    }
                }
            } else {  // 请求的片段没有缓存
                // Blocks this thread for up to 4000 ms, or until notifyWaiter(segId) runs. It then
                // replies with whatever the manager holds.
                Object waiter = waiterFor(segId);
                try {
                    try {
                        Logger.i("peer request "+segId+" wait for seg 4000s");
                        synchronized (waiter) {
                            waiter.wait(4000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                }
                Logger.i("peer request notify _segId "+segId+" to "+ dataChannel.remotePeerId);
                manager = segmentManager;
                if (manager != null) {
                    SegmentBase seg = manager.getSegment(segId);
                    if (seg != null) {
                        dataChannel.sendBuffer(seg.getBuffer(), seg.getSegId(), seg.getSN());
                    } else {
                        Logger.w("cannot find seg "+segId);
                        dataChannel.sendPieceNotFound(segId, sn);
                    }
                } else {
                    dataChannel.sendPieceNotFound(segId, sn);
                }
            }
        }
    }

    @Override
    public void onDataChannelResponse(DataChannel dataChannel, long sn, String segId, byte[] data, int weight) {
        reportP2pTraffic(segId, data.length, weight);
        // Only a segment the manager lacks is stored and tracked; a duplicate response only counts
        // traffic.
        SegmentManager manager = segmentManager;
        if (manager != null && !manager.hasSegment(segId)) {  // 如果buffermgr里没有该片段，则保存到缓存中
            SegmentBase seg = SegmentBase.newSegment(sn, segId);
            seg.setBuffer(data);

            super.addLocalSegment(seg.getSegId());
            // Checked again under segmentLock, since ManagerReleaseTask can null the field from
            // another thread.
            synchronized (segmentLock) {
                if (segmentManager != null) {
                    if (LoggerUtil.isDebug()) Logger.d("segment manager add seg %s",segId);
                    segmentManager.addSegment(segId, seg);
                }
            }

            requestTracker.remove(segId);
        }
    }

    /**
     * Every waiter on the object is woken. The entry is removed first, so a later waiterFor()
     * creates a fresh object.
     */
    synchronized void notifyWaiter(String segId)
    {
        if (waiters.containsKey(segId))
        {
            Object obj = waiters.get(segId);
            waiters.remove(segId);
            synchronized (obj) {
                obj.notifyAll();
            }
        }
    }

    private synchronized Object waiterFor(String segId) {
        Object obj;
        if (waiters.containsKey(segId)) {
            obj = waiters.get(segId);
        } else {
            obj = new Object();
            waiters.put(segId, obj);
        }
        return obj;
    }

    void handlePeerLoad(DataChannel<String> channel, SegmentBase segment, Map<String, String> headers, boolean needRetry, boolean downloading)
    {
        String segId = segment.getSegId();
        // Stays empty if the channel's loaded buffer can't be read. The range branch is then
        // reached only if isVideoContentType accepts a length of 0.
        byte loadedBuffer[] = new byte[0];
        try
        {
            loadedBuffer = channel.getLoadedBuffer();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorReporter.getInstance().report(new EngineException(exception));
        }
        // The wait is 600 ms shorter than the HTTP load time, e.g. 3000 gives 2400 ms.
        int waitTime = (int)config.getHttpLoadTime() - 600;
        if (downloading && UtilFunc.isVideoContentType(loadedBuffer.length) && 
            channel.getBufSegId().equals(segId) && channel.shouldWaitForRemain(waitTime))
        {
            Object obj = waiterFor(segId);
            try
            {
                Logger.i("wait " + waitTime + "ms for peer load remain of " + segId);
                synchronized (obj) {
                    obj.wait(waitTime);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            SegmentManager manager = segmentManager;
            if (manager != null)
            {
                SegmentBase seg = manager.getSegment(segId);
                if (seg != null && seg.getBuffer() != null)
                {
                    GuardedObject.fireEvent(segId, seg);
                    return;
                }
            }
            // The recursion passes downloading=false, so it waits at most once. It then continues
            // by HTTP range or full HTTP.
            handlePeerLoad(channel, segment, headers, needRetry, false);
        } else
        if (TrackerClient.isHttpRangeSupported() && channel.getBufSegId() != null && 
            channel.getBufSegId().equals(segId) && needRetry && UtilFunc.isVideoContentType(loadedBuffer.length))
        {
            continueHttpRange(loadedBuffer, segment, headers);
            // Integer division: with getMaxPeerConns() of 20, the choke check runs from 6 peers
            // on.
            if (peerManager.getPeerCount() >= config.getMaxPeerConns() / 3)
                channel.checkIfNeedChoke();
        } else
        {
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http");
            loadFromHttp(segment, headers);
            channel.checkIfNeedChoke();
        }
    }

    private void loadFromPeer(DataChannel<String> connection, SegmentBase segment, Map<String, String> headers, long timeout, boolean isRetry) {
        String segId = segment.getSegId();
        // The peer is tracked before the request goes out, so error and not-found handlers can
        // count it.
        requestTracker.add(segId, connection.remotePeerId);
        PeerLoadCallback callback = new PeerLoadCallback(this, connection, segment, headers, segId);
        connection.loadBufferFromPeer(segId, segment.getSN(), callback, timeout, isRetry);
    }

    private void loadFromHttp(SegmentBase segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        markSegmentLoading(segId, null);
        HttpLoadCallback callback = new HttpLoadCallback(this, segment, segId);
        SegmentHttpLoader.loadSegment(segment, headers, callback);
    }

    public abstract long getBufferTime();

    public abstract void skipNextBuffer();

    // 继续http range请求
    private void continueHttpRange(byte buffer[], SegmentBase segment, Map<String, String> map)
    {
        reportP2pTraffic(segment.getSegId(), buffer.length, 0);
        String range;
        if (map.containsKey("Range"))
        {
            // Expects a "bytes=start-" or "bytes=start-end" value. The first six characters are
            // cut off before splitting.
            String split[] = map.get("Range").substring(6).split("-");
            int start = Integer.parseInt(split[0]);
            // Resumes after the bytes already held: "bytes=1000-1999" with 300 bytes held gives
            // "bytes=1300-1999".
            range = "bytes=" + (start + buffer.length) + "-";
            if (split.length == 2)
                range = range + Integer.parseInt(split[1]);
        } else
        {
            // Without a Range header, 300 bytes held gives "bytes=300-".
            range = "bytes=" + buffer.length + "-";
        }
        // This changes the caller's headers map.
        map.put("Range", range);
        Logger.i("continue download from " + segment.getUrlString() + " range: " + range);
        RangeLoadCallback callback = new RangeLoadCallback(this, segment, buffer);
        SegmentHttpLoader.loadSegment(segment, map, callback);
    }

    @Override
    protected void onDataChannelTimeout(DataChannel dataChannel, long startTime, String segId, String errMsg) {
        if (dataChannel != null) {
            // A timed-out peer is marked and then kicked.
            dataChannel.downloadTimeout();
            kickPeer(dataChannel.remotePeerId);
        }
    }
}
