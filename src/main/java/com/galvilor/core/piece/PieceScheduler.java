/*
 * Loads pieces keyed by sequence number, choosing between the local cache, a connected peer and
 * HTTP, and answers peers that ask this node for pieces. loadPiece records the requested sn in
 * currentSn, creates a GuardedObject for the piece id, starts a cache task, peer load or HTTP
 * load, and returns what the guarded object yields within the download timeout. When the piece is
 * already being requested, one caller blocks on the shared latch until a data channel callback
 * counts it down or the wait times out. Peer callbacks update the bitfields, the sn counts and
 * snToPieceId, and release requestTracker entries. In wait-for-peer mode, addPeer and
 * notifyPeersLoaded decide when to stop waiting for the first sn.
 */
package com.galvilor.core.piece;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerManager;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class PieceScheduler extends P2pScheduler<Long> {

    // 索引序列为当前piece的索引
    protected volatile long currentSn;
    /**
     * Set only by serveFromCache, to the sn of the last piece served from the cache.
     */
    protected long lastHitSn;
    protected volatile PieceManager pieceManager;
    /**
     * Starts at -1 and is replaced in the constructor by the tracker's end sn.
     */
    protected long endSn = -1;
    /**
     * Number of peers expected to connect, set by notifyPeersLoaded. Zero means no count has been
     * reported, and loadPiece then never takes the direct-HTTP shortcut.
     */
    public int waitingPeers = 0; // 等待p2p加载的节点数
    Map<Long, String> snToPieceId;

    /**
     * Cleared inside loadPiece after the first latch wait that ends without a cached piece, and
     * never set again here, so wait-for-peer behaviour covers only the start of playback.
     */
    public volatile boolean waitForPeer;
    /**
     * Posted in the constructor after the wait-for-peer timeout and removed in destroy.
     */
    private Runnable waitForPeerTask; // 首次连接节点超时任务
    /**
     * Shared by all threads: at most one loadPiece caller waits on it at a time, and the data
     * channel callbacks count it down. Readers copy it to a local first, because the waiter sets
     * the field to null in its finally block.
     */
    private CountDownLatch latch;


    /**
     * The collections, peer manager and piece manager are all created before init() is called, so
     * subclass setup can use them.
     */
    public PieceScheduler(P2pConfig config, P2pStatisticsListener listener) {
        super(config, listener, false);

        endSn = TrackerClient.getEndSN();
        final long maxBufferSize = config.getMaxBufferSize();

        pendingSns = new HashSet<>();
        peerManager = new PeerManager();
        availableSns = new ConcurrentHashMap<>();
        snToPieceId = new ConcurrentHashMap<>();

        waitForPeer = config.isWaitForPeer();
        if (waitForPeer) {
            waitForPeerTask = new WaitForPeerTimeoutTask(this);
            P2pScheduler.mainHandler.postDelayed(waitForPeerTask, config.getWaitForPeerTimeout());
        }

        if (LoggerUtil.isDebug()) Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        pieceManager = new PieceManager(maxBufferSize, TrackerClient.getCacheDir());
        pieceManager.setListener(new PieceRequestTracker(this));

        init();
    }

    @Override
    public void addPeer(DataChannel<Long> dataChannel, JSONArray sns) {
        super.addPeer(dataChannel, sns);

        // 对dc新拥有的seg进行分析
        for (int i=0; i<sns.size(); i++) {
            Long sn = sns.getLong(i);
            if(!pendingSns.contains(sn)) {
                addSn(sn);
            }
        }
        if (waitForPeer) {
            final long currentSN = currentSn;
            final String remotePeerId = dataChannel.remotePeerId;
            // The new peer matters only while the first sn is still pending. If the peer has it,
            // the request is assigned to that peer and sent as urgent. Otherwise, once the number
            // of connected peers reaches waitingPeers, no further peer is expected: the waiter is
            // woken and the request is released. For example, after notifyPeersLoaded(3), the
            // third peer that connects without the sn ends the wait.
            if (requestTracker.isPending(currentSN)) {
                if (dataChannel.bitFieldHas(currentSN)) { // 初始序列在此节点
                    Logger.i("found initial seg "+currentSN+" from peer "+remotePeerId);
                    requestTracker.assignPeer(currentSN, remotePeerId); // register request tracker
                    dataChannel.sendRequestSegmentMsg(currentSN, true);
                } else {
                    if (waitingPeers == getPeersNum()) {// 连接节点个数满足后仍为获取到initial seg
                        CountDownLatch latch = this.latch;
                        if (latch != null) latch.countDown();
                        requestTracker.releaseRequest(currentSN);
                    }
                }
            }
        }
    }

    @Override
    public void breakOffPeer(DataChannel<Long> dataChannel) {
        super.breakOffPeer(dataChannel);

        // 更新seg统计表
        if (dataChannel != null) {
            for (Long sn : dataChannel.getBitmap()) {
                removeSn(sn);
            }
        }
    }

    @Override
    public void destroy() {
        // Pending OkHttp calls are cancelled, the wait-for-peer timeout is removed and the guarded
        // objects are cleared before the subclass release hook runs. The remaining release work is
        // then handed to the thread pool.
        super.destroy();
        Logger.i("PieceScheduler destroy");

        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
        mainHandler.removeCallbacks(waitForPeerTask);
        GuardedObject.clear();

        release();

        FixedThreadPool.getInstance().execute(new ReleaseTask(this));
    }

    @Override
    public void handshakePeer(DataChannel<Long> dataChannel) {
        if (dataChannel != null) {
            // The peer receives a copy of pendingSns together with the current peer count, so
            // later changes to the set do not reach the message.
            dataChannel.sendMetaData(new HashSet<>(pendingSns), true, getPeersNum());
        }

    }

    @Override
    public Piece loadPiece(final Piece piece, final Map<String, String> httpHeaders) {
        // 记录请求序列
        currentSn = piece.getSN();

        GuardedObject<Piece> object = GuardedObject.create(piece.getPieceId());

        // 首选本地缓存分片
        if (pieceManager != null && pieceManager.hasPiece(piece.getPieceId())) {
            serveFromCache(piece);
        } else { // 本地无缓存分片
            final long sn = piece.getSN();
            final String pieceId = piece.getPieceId();

            if (waitForPeer) {
                // 寻找拥有分片节点
                if (availableSns.containsKey(sn)) { // 若无任何节点拥有sn则跳过
                    DataChannel<Long> targetChannel = null;
                    for (DataChannel<Long> dataChannel : peerManager.getChannels()) {
                        if (dataChannel.bitFieldHas(sn)) { // 对方拥有该分片
                            targetChannel = dataChannel;
                            Logger.i("waitForPeer found sn %d from peer %s", sn, targetChannel.remotePeerId);
                            break;
                        }
                    }
                    if (targetChannel != null) {
                        long timeout = config.getWaitForPeerTimeout();
                        // 从对方节点加载分片超时时间
                        targetChannel.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new PeerLoadCallback(this, targetChannel, piece, httpHeaders), timeout);
                        // Returns early, so the latch logic below is skipped for this sn.
                        return object.get(config.getDownloadTimeout());
                    }
                }
                // waitingPeers is read once so that the zero check and the comparison use the same
                // value. A value of 0 never matches here, even when no peers are connected.
                final int peersWaiting = waitingPeers;
                if (peersWaiting != 0 && peersWaiting == getPeersNum()) {
                    loadPieceByHttp(piece, httpHeaders);
                    return object.get(config.getDownloadTimeout());
                }
                Logger.w("wait for peer to load " + sn);
                requestTracker.markWaiting(sn);
            }

            boolean needWaitForRequestingPeer = requestTracker.isRequesting(sn);

            // Only one thread waits on the shared latch. A second caller that finds it already set
            // skips the wait and looks for an idle peer or uses HTTP. The check and the set are one
            // step, and the waiter keeps its own latch in a local.
            CountDownLatch latch = null;
            synchronized (this) {
                if (needWaitForRequestingPeer && this.latch == null) latch = this.latch = new CountDownLatch(1);
            }
            if (latch != null) {
                Logger.i("waiting for requesting sn " + sn);
                // The default wait is 3000 ms. In wait-for-peer mode the configured wait-for-peer
                // timeout is used instead.
                long timeout = 3*1000;
                try {
                    if (waitForPeer) {
                        timeout = config.getWaitForPeerTimeout();
                    }
                    Logger.i("latch await for "+timeout);
                    latch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // The field is reset even on interrupt or timeout, so the next caller that
                    // finds a request in flight can create a new latch.
                    this.latch = null;
                }
                // Whether the wait ended by countdown or by timeout, the cache is checked again,
                // since onDataChannelResponse stores the piece before it counts down.
                if (pieceManager != null && pieceManager.hasPiece(pieceId)) {
                    serveFromCache(piece);
                } else {
                    if (waitForPeer) waitForPeer = false;

                    DataChannel<Long> othersDataChannel = null;
                    String requestingPeerId = requestTracker.getAssignedPeer(sn);
                    if (requestingPeerId != null) {
                        othersDataChannel = peerManager.getChannel(requestingPeerId);
                    }
                    byte[] loadedBytes = new byte[0];
                    if (othersDataChannel != null) {
                        try {
                            loadedBytes = othersDataChannel.getLoadedBuffer();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.getInstance().report(new EngineException(e));
                        }
                    }
                    // The partial buffer is reused only if the assigned peer is still filling this
                    // same sn and has received at least one byte. Otherwise, the peer gets a choke
                    // check and the whole piece is fetched over HTTP.
                    if (othersDataChannel != null && othersDataChannel.getCurrentBufSN() == sn && loadedBytes.length > 0) {
                        // 有节点正在加载且已加载了部分数据
                        Logger.i("miss cache, target has loaded partial");
                        loadPieceFromBuffer(loadedBytes, piece, httpHeaders);
                    } else {
                        Logger.i("miss cache turn to http piece " + pieceId);
                        if (othersDataChannel != null) othersDataChannel.checkIfNeedChoke();
                        loadPieceByHttp(piece, httpHeaders);
                    }
                }
            } else {
                DataChannel<Long> targetChannel = null;
                // 寻找拥有分片节点
                if (hasIdlePeers() && availableSns.containsKey(sn)) { // 若无任何节点拥有sn则跳过
                    for (DataChannel<Long> dataChannel : peerManager.getAllChannels()) {
                        if (dataChannel.bitFieldHas(sn)) { // 对方拥有该分片
                            targetChannel = dataChannel;
                            Logger.i("found sn %d from peer %s", sn, targetChannel.remotePeerId);
                            break;
                        }
                    }
                }
                if (targetChannel != null) {
                    // Peer loads in this path use the data channel download timeout. The
                    // wait-for-peer path uses the wait-for-peer timeout.
                    long timeout = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", targetChannel.remotePeerId, timeout);
                    targetChannel.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new PeerLoadCallback(this, targetChannel, piece, httpHeaders), timeout);
                } else {
                    Logger.i("no target, loadPieceByHttp " + pieceId);
                    loadPieceByHttp(piece, httpHeaders);
                }
            }
        }
        return object.get(config.getDownloadTimeout());
    }

    @Override
    public SegmentBase loadSegment(SegmentBase segment, Map<String, String> httpHeaders) {
        Logger.e("loadSegment not implemented");
        return null;
    }

    @Override
    public void notifyPeersLoaded(int num) {
        Logger.i("notifyPeersLoaded " + num);
        if (waitForPeer) {
            if (num == 0) {
                CountDownLatch latch = this.latch;
                if (latch != null) {
                    latch.countDown();
                }
            } else waitingPeers = num;
        }
    }

    @Override
    protected void onDataChannelTimeout(DataChannel<Long> dataChannel, long sn, String id, String hash) {
        // 分片加载超时回调
        if (dataChannel != null) {
            dataChannel.downloadTimeout();
            releasePeer(dataChannel.remotePeerId);
        }
    }

    @Override
    public void onDataChannelDownloadError(DataChannel<Long> dataChannel, String id, long sn) {
        Logger.w("datachannel download error " + sn + " from " + dataChannel.remotePeerId);

        // 分片加载错误
        if (requestTracker.isRequesting(sn)) {
            requestTracker.releaseRequest(sn);// 解除其他等待此ts的线程
            CountDownLatch latch = this.latch;
            if (latch != null) latch.countDown();
        }
    }

    @Override
    public void onDataChannelHave(DataChannel<Long> dataChannel, long sn, String pieceId) {
        // The channel's bitfield gets the sn, and it is counted only if it is not already pending.
        final String remotePeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s have %d", remotePeerId, sn);
        dataChannel.bitFieldAdd(sn);
        if (!pendingSns.contains(sn)) {
            addSn(sn);
        }
    }

    @Override
    public void onDataChannelLost(DataChannel<Long> dataChannel, long sn, String id) {
        final String remotePeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s lost %d", remotePeerId, sn);
        dataChannel.bitFieldRemove(sn);
        removeSn(sn);
    }

    @Override
    public void onDataChannelPieceAck(DataChannel<Long> dataChannel, String id, long sn, long size) {
        super.onDataChannelPieceAck(dataChannel, id, sn, size);
    }

    @Override
    public void onDataChannelPieceNotFound(DataChannel<Long> dataChannel, String id, long sn) {
        // The waiter is woken first so it can fall back to HTTP. After that, the sn is removed
        // from this peer's bitfield and from the counts, and the channel is checked for choking.
        Logger.i("piece %d not found", sn);

        if (requestTracker.isRequesting(sn)) {
            requestTracker.releaseRequest(sn);  // sn数据失效需要解除锁
            CountDownLatch latch = this.latch;
            if (latch != null) latch.countDown();

        }
        dataChannel.bitFieldRemove(sn);
        removeSn(sn);
        dataChannel.checkIfNeedChoke();
    }

    @Override
    public void onDataChannelRequest(DataChannel<Long> dataChannel, String id, long sn, boolean urgent) {
        if (LoggerUtil.isDebug()) Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());

        // 判断本地是否有此ts
        final String pieceId;
        if (pieceManager == null) return;
        // A request without an id is resolved through snToPieceId, which is filled only when a
        // piece arrives from a peer. A miss there leaves pieceId null, and not-found is sent.
        if (id == null) {
            pieceId = snToPieceId.get(sn);
        } else {
            pieceId = id;
        }
        if (pieceId != null && pieceManager.hasPiece(pieceId)) {
            Piece piece = pieceManager.getPiece(pieceId);

            // 此处有可能在LRU中不存在id
            if (piece != null) {
                dataChannel.sendBuffer(piece.getBuffer(), piece.getPieceId(), piece.getSN());
            } else {
                // not found
                dataChannel.sendPieceNotFound(pieceId, sn);
                Logger.i("notify piece removed "+sn);
                // hasPiece reported the id but getPiece returned null, so the stale entry is
                // removed to stop further hits on it.
                pieceManager.removePiece(sn, pieceId);
            }

        } else {
            // not found
            dataChannel.sendPieceNotFound(pieceId, sn);
        }
    }

    @Override
    public void onDataChannelResponse(DataChannel<Long> dataChannel, long sn, String id, byte[] bytes, int weight) {

        if (pieceManager != null && !pieceManager.hasPiece(id)) {
            Piece piece = new Piece(sn, bytes);
            clearPieceState(sn);
            markPieceAvailable(sn, id, null);
            // pieceManager is read again under the lock, because the volatile field is read
            // separately outside the lock.
            synchronized (lock) {
                if (pieceManager != null) pieceManager.putPiece(id, piece);
            }
            if (LoggerUtil.isDebug()) Logger.d("cacheManager add piece %s", id);
            snToPieceId.put(sn, id);
            // The sn-to-id mapping is written before the waiter is woken, so later id-less peer
            // requests for this sn can find the piece.
            if (requestTracker.isRequesting(sn)) { // 在请求列表才释放防止重复
                requestTracker.releaseRequest(sn); // 解除其他等待此piece的线程
                CountDownLatch latch = this.latch;
                if (latch != null) latch.countDown();
            }
        }

        recordDownload(sn, bytes.length, weight);
    }

    private void clearPieceState(long sn) {
        super.clearSnState(sn);
    }

    /**
     * Continues from the channel's partial buffer only if the buffer belongs to this sn,
     * hasLoadedInitial is true and some bytes arrived. In that case the channel is checked for
     * choking only when connections reach a third of the maximum (integer division, so 10 gives
     * 3). In every other case the whole piece goes to HTTP and the channel is always checked.
     */
    private void loadFromPeerOrHttp(DataChannel<Long> dataChannel, Piece piece, Map<String, String> httpHeaders, boolean hasLoadedInitial) {
        final String pieceId = piece.getPieceId();
        final long sn = piece.getSN();
        byte[] loadedBytes = new byte[0];
        try {
            loadedBytes = dataChannel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(new EngineException(e));
        }
        // 有已加载部分数据且已加载部分正为当前sn则使用p2p继续加载
        if (dataChannel.getCurrentBufSN() == sn && hasLoadedInitial && loadedBytes.length > 0) {
            loadPieceFromBuffer(loadedBytes, piece, httpHeaders);
            if (peerManager.getConnCount() >= config.getMaxPeerConns()/3) dataChannel.checkIfNeedChoke();
        } else {
            // 从http(s)加载ts
            Logger.w("load Segment " + pieceId + " FromPeerById failed, turn to http isHttpRangeSupported " + TrackerClient.isHttpRangeSupported());
            loadPieceByHttp(piece, httpHeaders);
            dataChannel.checkIfNeedChoke();
        }
    }

    private void loadPieceByHttp(final Piece piece, final Map<String, String> httpHeaders) {
        // The callback gets this scheduler and the piece. The call returns at once, and loadPiece
        // then waits on the guarded object.
        HttpPieceLoader.load(piece, httpHeaders, new HttpLoadCallback(this, piece));
    }

    /**
     * The bytes already received are recorded as a peer download with weight 0. HTTP is then asked
     * only for the part starting at offset loadedBytes.length.
     */
    private void loadPieceFromBuffer(byte[]  loadedBytes, final Piece piece, final Map<String, String> httpHeaders) {
        recordDownload(piece.getSN(),  loadedBytes.length, 0);
        HttpPieceLoader.load(piece, httpHeaders, loadedBytes.length, new BufferLoadCallback(this, piece, loadedBytes));
    }

    /**
     * The cached piece is handed to the thread pool, so loadPiece goes on to its guarded-object
     * wait instead of delivering inline.
     */
    private void serveFromCache(Piece piece) {
        Logger.i("hit cache " + piece.getPieceId());
        lastHitSn = piece.getSN();
        FixedThreadPool.getInstance().execute(new CacheHitTask(this, piece));
    }

    /**
     * Subclass hook run at the end of the constructor, once shared state exists.
     */
    protected abstract void init();
    /**
     * Subclass hook run from destroy after requests are cancelled, and before ReleaseTask is
     * queued.
     */
    protected abstract void release();

    @Override
    public boolean isSequential() {
        return true;
    }
}
