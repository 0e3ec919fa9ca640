/*
 * Wraps one WebRTC connection to a remote peer and carries a JSON event protocol plus binary piece
 * data over it. Incoming JSON goes through didReceiveJSONMessage, which dispatches on the "event"
 * field: connection-level events go to DataChannelListener, and data-level events go to
 * DataChannelMsgListener. A download starts with a REQUEST, either sent at once or queued while
 * another download runs. The peer answers with a PIECE header and then its binary attachments,
 * which didReceiveBinaryMessage counts down before assembling, delivering and acknowledging the
 * segment. An upload starts when a REQUEST from the peer launches an UploadTask, and sendBuffer
 * then slices the bytes into chunkSize messages. A smoothed download speed kept in weight orders
 * channels through compareTo, and a delayed main-thread runnable guards the initial connection.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.abs.SegmentInfo;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.PeerConnection;

/**
 * P2P通道封装类
 */
public class DataChannel<T> implements PeerChannelListener, Comparable<DataChannel> {

    /**
     * ICE servers used only when the config supplies no WebRTC configuration and the caller passes
     * no ICE server URLs.
     */
    private static final String[] DEFAULT_STUN_SERVERS = new String[]{
            "stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp"
    };

    public static final String DC_VERSION = "5";

    /**
     * Always ordered initiator first, so both ends of one connection compute the same id.
     */
    public final String channelId;
    public final String remotePeerId;
    public final boolean isInitiator;

    private final P2pConfig config;
    private RtcPeer peer;
    volatile DataChannelMsgListener msgListener;
    private volatile DataChannelListener listener;
    /**
     * Segment ids the remote peer reports holding: Long sequence numbers in sequential mode and
     * String segment ids otherwise (see initBitField). Insertion order is kept so that limitBitmap
     * trimming drops the oldest entries first.
     */
    private Set<Object> bitmap;
    /**
     * Binary attachments of the piece now being received, in arrival order; a fresh list replaces
     * it on each PIECE header.
     */
    private List<ByteBuffer> bufArr;
    /**
     * Total byte size announced by the current PIECE header; handleBinaryData compares the
     * assembled length against it.
     */
    private int bufSize;
    private String bufSegId;
    private long bufSN;
    /**
     * Callback of the latest loadBufferFromPeer; set to null once it has been answered so it is
     * reported at most once per request.
     */
    private volatile LoaderCallback loaderCallback;
    /**
     * Starts as a placeholder with sn -1 and zero sizes until the first PIECE header or
     * setPieceMsg.
     */
    private volatile PieceMessage pieceMsg;
    /**
     * Download speed estimate in bytes per millisecond, first set from the metadata round trip and
     * then smoothed after each completed piece; 0 means unmeasured, and compareTo sorts such
     * channels last.
     */
    private int weight;
    private long pieceStartTs; // 开始接收分片的ts
    private TimerTask requestTimeoutTask;  // 请求超时任务
    private String intermediator;
    /**
     * Maximum bytes per binary message when uploading; sendBuffer slices segments into pieces of
     * this size.
     */
    private int chunkSize;
    /**
     * Set from the peer's METADATA; the channel closes if it differs from expectSequential, so
     * both sides agree on how bitmap ids are typed.
     */
    private boolean sequential = false;  // 是否使用时序下载
    private boolean expectSequential = false;
    /**
     * Polled one at a time by sendQueuedRequest whenever a download finishes, is not found or is
     * aborted.
     */
    private ConcurrentLinkedQueue<JSONObject> sendReqQueue = new ConcurrentLinkedQueue<>();  // 发送请求队列
    /**
     * Runs RequestTimeoutTask instances; cancelled in clearListeners.
     */
    private Timer timer;
    /**
     * Latest playlist text per URL received from the peer, with its media sequence, used both to
     * serve getLatestPlaylist and to skip redundant sendMsgPlaylist calls.
     */
    private final Map<String, SegmentInfo> playlists = new HashMap<>();
    private volatile boolean choked;  // 是否塞住对方
    /**
     * Only the transition to exactly 5 sets choked; a successful delivery to the loader in
     * handleBinaryData resets it to 0.
     */
    private int chokeCount = 0;  // 向对方请求分片次数，达到5次则设置choke
    private final String channelName;
    /**
     * When true, bitFieldAdd trims the set to 40 entries, and HAVE messages update liveEdgeSN.
     */
    private final boolean limitBitmap;  // 是否限制bitmap大小
    /**
     * Posted for 30 seconds on the main looper in the constructor and removed when the channel
     * opens or its listeners are cleared.
     */
    private Runnable timeoutRunnable;

    // 外部属性
    public long timeSendRequest;
    public final long timeJoin = System.currentTimeMillis();
    public String platform = "unknown";
    public boolean mobile;
    public boolean mobileWeb;
    public long subscribeEdgeSN;
    private volatile boolean downloading;  // 是否正在下载
    private volatile boolean uploading;  // 是否正在上传
    public volatile boolean connected;  // 是否已连接
    public volatile boolean disableCallbackOnFail;  // 是否停止调用onFail
    /**
     * Set from the PIECE header's attachment count and decremented per binary message; reaching 0
     * marks the piece complete.
     */
    private volatile int pendingAttachments;  // 剩余下载的分片数量

    private int continuousHits = 0;  // 连续分片请求次数
    public boolean gotPeers = false;  // true if received peers through dc
    /**
     * Refreshed whenever a PIECE header or PIECE_ACK arrives.
     */
    public long dataExchangeTs = System.currentTimeMillis();
    /**
     * Bytes per millisecond, derived from the acked size over half the round trip of the last
     * upload.
     */
    private int uploadSpeed = 0;
    /**
     * Time the last upload finished sending, or 0 once its ack has been measured.
     */
    private long pieceSendTs;
    /**
     * Starts at 1; METADATA adds the peer's count to it and STATS replaces it.
     */
    private int peersConnected = 1;
    /**
     * Only updated from HAVE messages when limitBitmap is set.
     */
    private long liveEdgeSN = 0;  // 对端最新sn
    public long gotStatsTs = dataExchangeTs;

    /**
     * Shared by all channels; only used to post and remove the connection timeout on the main
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Example for channelId: local "a" and remote "b" as initiator gives "a-b"; the other side,
     * with local "b", remote "a" and not the initiator, also gives "a-b". The ICE setup prefers
     * the config's full WebRTC configuration, then the passed URLs, then the default servers.
     */
    public DataChannel(String localPeerId, String remotePeerId, boolean isInitiator, P2pConfig config, DataChannelListener listener, boolean limitBitmap, String channelName, boolean expectSequential, List<String> iceServerUrls, String intermediator) {
        this.config = config;
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInitiator;
        this.listener = listener;
        if (isInitiator) {
            channelId = String.format("%s-%s", localPeerId, remotePeerId);
        } else {
            channelId = String.format("%s-%s", remotePeerId, localPeerId);
        }
        this.expectSequential = expectSequential;
        bitmap = new LinkedHashSet<>();
        bufArr = new CopyOnWriteArrayList<>();
        this.intermediator = intermediator;
        chunkSize = 64000;
        pieceMsg = new PieceMessage(-1, "", 0, 0);
        this.limitBitmap = limitBitmap;
        this.channelName = channelName;

        PeerConnection.RTCConfiguration rtcConfig;
        if (config.getWebRTCConfig() != null) {
            rtcConfig = config.getWebRTCConfig();
        } else {
            List<PeerConnection.IceServer> iceServer = new ArrayList<>();
            if (iceServerUrls != null && iceServerUrls.size() > 0) {
                for (String url : iceServerUrls) {
                    iceServer.add(PeerConnection.IceServer.builder(url).createIceServer());
                }
            } else {
                for (String stun : DEFAULT_STUN_SERVERS) {
                    iceServer.add(PeerConnection.IceServer.builder(stun).createIceServer());
                }
            }

            rtcConfig = new PeerConnection.RTCConfiguration(iceServer);
        }
        boolean trickleICE = config.isTrickleICE();
        // The fourth argument is true when either waitForPeer or trickle ICE is enabled in the
        // config.
        peer = new RtcPeer(this.channelId, isInitiator,this,  config.isWaitForPeer() || trickleICE, rtcConfig);
        timer = new Timer();

        timeoutRunnable = new TimeoutRunnable(this);
        // If the peer connection does not open within 30 seconds, the timeout runnable runs on the
        // main thread.
        mainHandler.postDelayed(timeoutRunnable, 30000L);

        if (LoggerUtil.isDebug()) Logger.d("create timer for " + channelId);
    }

    /**
     * 通道连接超时
     */
    final void onConnectTimeout() {
        // Reports failure with true as the second listener argument; does nothing else if the
        // listener was already cleared.
        Logger.w("dc %s connection timeout", channelId);
        if (listener != null) {
            listener.onDataChannelFail(this, true);
        }
    }

    /**
     * 发送队列中请求数据
     */
    private boolean sendQueuedRequest() {
        // Returns true when a queued request was sent. sendRequest sets downloading again, so
        // callers leave downloading true in that case and clear it only when the queue is empty.
        if (sendReqQueue.size() > 0) {
            JSONObject msg = sendReqQueue.poll();
            Logger.i("get msg from sendReqQueue " + msg);
            sendRequest(msg);
            return true;
        }
        return false;
    }

    /**
     * Synchronized because the size check and the eviction must not interleave with another add.
     * Example: with limitBitmap and 41 entries, toArray()[0] is the oldest insertion and is
     * removed. Re-adding an existing id does not move it in a LinkedHashSet.
     */
    public synchronized void bitFieldAdd(T t) {
        if (t != null) {
            bitmap.add(t);
            if (limitBitmap) {
                while (bitmap.size() > 40) {
                    Object firstObj = bitmap.toArray()[0];
                    bitmap.remove(firstObj);
                    if (LoggerUtil.isDebug()) Logger.d("datachannel bitmap remove " + firstObj);
                }
            }
        }
    }

    public boolean bitFieldHas(T t) {
        return bitmap.contains(t);
    }

    /**
     * Null ids are ignored.
     */
    public void bitFieldRemove(T t) {
        if (t != null)
            bitmap.remove(t);
    }

    /**
     * 是否需要choke该通道
     */
    public void checkIfNeedChoke() {
        // Counts requests to this peer; after the fifth call the channel stays choked until an
        // UNCHOKE arrives or a delivery resets the count before it reaches 5 again.
        chokeCount++;
        if (chokeCount == 5) {
            Logger.w("Choke peer " + remotePeerId);
            choked = true;
        }
    }

    /**
     * 关闭datachannel连接
     */
    public void close() {
        // Listeners are cleared first, so the callbacks the peer fires while closing (such as
        // peerChannelDidClose) reach no listener. A connected peer is closed normally, and one
        // that never connected is destroyed.
        clearListeners();
        if (peer != null) {
            if (peer.isConnected()) {
                peer.close();
            } else {
                peer.destroy();
            }
            connected = false;
        }
    }

    @Override
    public void didReceiveBinaryMessage(ByteBuffer data) {
        // Data counts only while a request or PIECE header has put the channel into downloading
        // mode.
        if (!downloading) {
            Logger.e("peer is not downloading, data ignored");
            return;
        }
        bufArr.add(data);
        pendingAttachments--;
        if (pendingAttachments == 0) {  // 下载完毕
            if (timeSendRequest > 0) {
                int duration = Long.valueOf(System.currentTimeMillis() - timeSendRequest).intValue();
                if (duration > 0) {
                    // Example: bufSize 500000 bytes over 250 ms gives 2000; with a previous weight
                    // of 1000, the new weight is 0.4*2000 + 0.6*1000 = 1400. A first measurement
                    // (weight 0) is taken as is.
                    int downloadSpeed = bufSize / duration;
                    weight = weight > 0 ? (int) (downloadSpeed * 0.4 + weight * 0.6) : downloadSpeed;
                }
            }
            // The next queued request goes out before the finished piece is processed, so the peer
            // can start sending it at once. downloading is cleared only if nothing was queued.
            if (!sendQueuedRequest()) {
                synchronized (this) {
                    downloading = false;
                }
            }
            // Assembly and delivery happen before the ack, so the ack is sent whether delivery
            // succeeds or fails. The ack echoes the header's sn, seg_id and size, which the
            // uploader uses for its speed estimate.
            handleBinaryData();

            // send PIECE_ACK
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", "PIECE_ACK");
            jsonObject.put("sn", bufSN);
            jsonObject.put("seg_id", bufSegId);
            jsonObject.put("size", bufSize);
            sendJSON(jsonObject);

            timeSendRequest = 0;
            pieceStartTs = 0;
            disableCallbackOnFail = false;
        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject json) {
        // Dispatches on the "event" field; unknown events are only logged.
        String event = json.getString("event");
        if (event.equals("METADATA")) {
            // Only the initiator set timeSendRequest in sendMetaData, so only it derives a
            // starting weight from this round trip. Example: a 50 ms round trip gives 100000/50 =
            // 2000.
            if (isInitiator) {
                int duration = Long.valueOf(System.currentTimeMillis() - timeSendRequest).intValue();
                if (duration > 0) {
                    weight = 100000 / duration;
                    Logger.i("handle Metadata from " + remotePeerId + " initial weight " + weight);
                }
                timeSendRequest = 0;
            }
            String recvChannelName = json.getString("channel");
            if (recvChannelName == null) {
                Logger.e("peer channel " + recvChannelName + " is null");
                close();
                return;
            }
            // A missing or different channel name means the peer is on another stream, so the
            // connection is closed.
            if (!recvChannelName.equals(channelName)) {
                Logger.e("peer channel " + recvChannelName + " not matched!");
                close();
                return;
            }

            String platform_ = json.getString("platform");
            if (platform_ != null) {
                // Only the three known platform strings are accepted; anything else leaves
                // platform unchanged.
                switch (platform_) {
                    case "ANDROID":
                        platform = "ANDROID";
                        break;
                    case "IOS":
                        platform = "IOS";
                        break;
                    case "WEB":
                        platform = "WEB";
                        break;
                }
            }
            mobile = json.getBooleanValue("mobile");
            mobileWeb = mobile && platform.equals("WEB");
            String version = json.getString("version");
            sequential = json.getBooleanValue("sequential");
            if (sequential != expectSequential) {
                Logger.e("peer sequential type " + sequential + " not matched!");
                close();
                return;
            }
            int peers = json.getIntValue("peers");
            if (peers > 0) {
                peersConnected += peers;
                Logger.i(remotePeerId + " now has " + peersConnected + " peers");
            }
            Logger.i(remotePeerId + " platform " + platform + " version " + version + " sequential " + sequential);
            JSONArray jsonArray = json.getJSONArray("field");
            if (listener != null)
                listener.onDataChannelMetaData(this, jsonArray);
        } else if (event.equals("REQUEST")) {
            // One upload at a time: a REQUEST arriving during an upload is logged and gets no
            // reply. The uploading flag is cleared by sendBuffer, sendPieceNotFound,
            // sendMsgPieceAbort or setUploading.
            if (uploading) {  // 正在上传
                Logger.e(remotePeerId + " is uploading when receive request");
            } else {
                uploading = true;

                boolean urgent = json.getBooleanValue("urgent");

                String segId = json.getString("seg_id");
                long sn = json.getLongValue("sn");
                UploadTask task = new UploadTask(this, segId, sn, urgent);
                // The upload work runs on the shared thread pool, off the thread that delivered
                // the message.
                FixedThreadPool.getInstance().execute(task);
            }
        } else if (event.equals("PIECE_NOT_FOUND")) {
            if (LoggerUtil.isDebug()) Logger.d("Receive DC_PIECE_NOT_FOUND");
            // The peer lacks the segment, so the next queued request is tried; downloading ends if
            // the queue is empty.
            if (!sendQueuedRequest()) {
                synchronized (this) {
                    downloading = false;
                }
            }
            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            if (msgListener != null) {
                // msgListener is checked again inside the lock because unregisterMsgListener or
                // clearListeners may null it in between.
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceNotFound(this, segId, sn);
                    }
                }
            }
            // Only a miss on the segment the loader is waiting for fails its callback, with false
            // as the second argument; misses on plain sn requests leave the callback untouched.
            if (loaderCallback != null && segId != null && segId.equals(criticalSegId)) {
                if (!disableCallbackOnFail) loaderCallback.onFailure(segId, false);
                loaderCallback = null;
            }
            disableCallbackOnFail = false;
        } else if (event.equals("PIECE")) {
            // A PIECE header starts a new transfer: the buffer list is replaced, and the header's
            // sn, id, size and attachment count become the current piece.
            downloading = true;
            pieceStartTs = dataExchangeTs = System.currentTimeMillis();
            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            int size = json.getIntValue("size");
            pendingAttachments = json.getIntValue("attachments");
            pieceMsg = new PieceMessage(sn, segId, size, pendingAttachments);
            synchronized (this) {
                bufArr = new CopyOnWriteArrayList<>();
            }
            bufSegId = segId;
            bufSN = sn;
            bufSize = size;
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPiece(this, pieceMsg);
                    }
                }
            }
        } else if (event.equals("PIECE_ACK")) {
            // Example: with the piece finished sending 200 ms before this ack, the one-way time is
            // 100 ms, and an acked size of 500000 gives an uploadSpeed of 5000. A round trip under
            // 2 ms yields 0 and leaves the speed unchanged.
            long now = dataExchangeTs = System.currentTimeMillis();
            if (pieceSendTs != 0) {
                long rtt = now - pieceSendTs;
                int oneWayTs = Long.valueOf(rtt).intValue() / 2;
                if (oneWayTs != 0)
                    uploadSpeed = json.getIntValue("size") / oneWayTs;
                pieceSendTs = 0;
            }

            String segId = json.getString("seg_id");
            long sn = json.getLongValue("sn");
            long size = json.getLongValue("size");
            if (LoggerUtil.isDebug())
                Logger.d("Receive DC_PIECE_ACK SN " + sn + " segId " + segId + " from " + remotePeerId);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceAck(this, segId, sn, size);
                    }
                }
            }
        } else if (event.equals("HAVE")) {
            long sn = json.getLongValue("sn");
            String segId = json.getString("seg_id");
            // Only in limited-bitmap mode does a HAVE also move the peer's live edge.
            if (limitBitmap) liveEdgeSN = sn;
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelHave(this, sn, segId);
                    }
                }
            }
        } else if (event.equals("LOST")) {
            long sn = json.getLongValue("sn");
            String segId = json.getString("seg_id");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelLost(this, sn, segId);
                    }
                }
            }
        } else if (event.equals("PIECE_ABORT")) {
            // Ignored unless a download is running. The listener receives this channel's current
            // piece sn and id, not values from the message.
            if (downloading) {
                if (!sendQueuedRequest()) downloading = false;
                disableCallbackOnFail = false;
                String reason = json.getString("reason");
                if (msgListener != null) {
                    msgListener.onDataChannelPieceAbort(this, bufSN, bufSegId, reason);
                }
            }
        } else if (event.equals("PEER_SIGNAL")) {
            String action = json.getString("action");
            String toPeerId = json.getString("to_peer_id");
            String fromPeerId = json.getString("from_peer_id");
            JSONObject data = json.getJSONObject("data");
            String reason = json.getString("reason");
            boolean fatal = json.getBooleanValue("fatal");
            // Messages missing action, to_peer_id or from_peer_id are dropped before reaching the
            // listener.
            if (toPeerId == null || fromPeerId == null || action == null) return;  // drop invalid peer_signal
            if (listener != null)
                listener.onDataChannelPeerSignal(this, action, toPeerId, fromPeerId, data, reason, fatal);
        } else if (event.equals("PLAYLIST")) {
            // Stored only when playlist sharing is enabled; a later message for the same URL
            // replaces the earlier entry.
            if (config.isSharePlaylist()) {
                String url = json.getString("url");
                String data = json.getString("data");
                long seq = json.getLongValue("seq");
                playlists.put(url, new SegmentInfo(seq, data));
            }
        } else if (event.equals("STATS")) {
            gotStatsTs = System.currentTimeMillis();
            int totalConns = json.getIntValue("total_conns");
            // Zero or unchanged counts leave peersConnected as it is.
            if (totalConns > 0 && peersConnected != totalConns) {
                peersConnected = totalConns;
                Logger.i(remotePeerId + " now has " + peersConnected + " peers");
            }
        } else if (event.equals("CLOSE")) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_CLOSE");
            }
            // Forwarded only while the connection is up.
            if (peer.isConnected() && listener != null) {
                listener.onDataChannelClose(this, json.getBooleanValue("fatal"));
            }
        } else if (event.equals("GET_PEERS")) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_GET_PEERS");
            }
            if (listener != null) {
                listener.onDataChannelGetPeers(this);
            }
        } else if (event.equals("PEERS")) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_PEERS");
            }
            // Marked as received even when the peers array is missing; the listener is called only
            // with a non-null array.
            gotPeers = true;
            JSONArray jArr = json.getJSONArray("peers");
            if (listener != null && jArr != null) {
                listener.onDataChannelPeers(this, jArr);
            }
        } else if (event.equals("CHOKE")) {
            // The remote side refuses to serve us, so isAvailable and isAvailableUrgently return
            // false until an UNCHOKE arrives.
            Logger.i("choke peer " + remotePeerId);
            choked = true;
        } else if (event.equals("UNCHOKE")) {
            Logger.i("unchoke peer " + remotePeerId);
            choked = false;
        } else if (event.equals("SUBSCRIBE")) {
            if (msgListener != null)
                msgListener.onDataChannelSubscribeRequest(this);
        } else if (event.equals("UNSUBSCRIBE")) {
            String reason = json.getString("reason");
            if (msgListener != null)
                msgListener.onDataChannelUnsubscribe(this, reason);
        } else if (event.equals("SUBSCRIBE_ACCEPT")) {
            int level = json.getIntValue("level");
            if (msgListener != null)
                msgListener.onDataChannelSubscribeAccept(this, level);
        } else if (event.equals("SUBSCRIBE_REJECT")) {
            String reason = json.getString("reason");
            if (msgListener != null)
                msgListener.onDataChannelSubscribeReject(this, reason);
        } else if (event.equals("SUBSCRIBE_LEVEL")) {
            int level = json.getIntValue("level");
            if (msgListener != null)
                msgListener.onDataChannelSubscribeLevel(this, level);
        } else {
            Logger.w("unknown dc event");
            if (LoggerUtil.isDebug()) Logger.d(json);
        }
    }

    /**
     * Unlike close, this always destroys the peer without a normal close.
     */
    public void dispose() {
        clearListeners();
        connected = false;
        if (peer != null)
            peer.destroy();
    }

    /**
     * Used to count how many pieces need to be downloaded
     * */
    public int downloadNum() {
        // Counts the running download plus the queued requests. Example: downloading with two
        // queued gives 3, and idle gives 0 even if requests remain queued.
        if (!downloading) return 0;
        return sendReqQueue.size() + 1;
    }

    /**
     * Read data timeout from peer
     */
    public void downloadTimeout() {
        // Logs how many attachments arrived against the expected count.
        if (pieceMsg != null) {
            Logger.w("timeout while downloading seg %s from %s, %d of %d packets loaded pieceMsg %d", criticalSegId, remotePeerId, bufArr.size(), pieceMsg.attachments, pieceMsg.sn);
        } else {
            Logger.w("timeout while downloading seg %s from %s", criticalSegId, remotePeerId);
        }
        if (loaderCallback != null) {
            // The callback is cleared after reporting, so a late arrival for the same request
            // cannot report again; true is passed as the second argument.
            synchronized (loaderCallback) {
                if (loaderCallback != null) {
                    if (!disableCallbackOnFail) loaderCallback.onFailure(criticalSegId, true);
                    loaderCallback = null;
                }
            }
        }
        disableCallbackOnFail = false;
    }

    @SuppressWarnings("unchecked")
    public Set<T> getBitmap() {
        // Cast through Set<?> because the set is declared over Object.
        return (Set<T>) (Set<?>) bitmap;
    }

    /**
     * Copies of the received buffers
     */
    public List<ByteBuffer> getBufArr() {
        // Each copy wraps the same backing array, so bytes are shared, not duplicated; the wrapper
        // spans the whole array from index 0 and ignores the original position and limit.
        List<ByteBuffer> clonedBufArr = new ArrayList<>();
        for (ByteBuffer b : bufArr) {
            clonedBufArr.add(ByteBuffer.wrap(b.array()));
        }
        return clonedBufArr;
    }

    public String getBufSegId() {
        return bufSegId;
    }

    public int getContinuousHits() {
        return continuousHits;
    }

    public ByteBuffer getCurrentBufArrPieceByIndex(int index) {
        // Returns null for an index past the received pieces; negative indexes are not checked.
        if (index >= bufArr.size()) return null;
        return ByteBuffer.wrap(bufArr.get(index).array());
    }

    public int getCurrentBufArrSize() {
        return bufArr.size();
    }

    public long getCurrentBufSN() {
        return bufSN;
    }

    public String getIntermediator() {
        return intermediator;
    }

    /**
     * Accepts only a playlist 1 to 3 sequences ahead of the caller's. Example: lastMediaSeq 10
     * returns entries with seq 11, 12 or 13, and null for 10 or 14.
     */
    public SegmentInfo getLatestPlaylist(String url, long lastMediaSeq) {
        if (!playlists.containsKey(url)) return null;
        SegmentInfo segInfo = playlists.get(url);
        if (segInfo == null) return null;
        if (segInfo.sn > lastMediaSeq && segInfo.sn <= lastMediaSeq + 3)
            return segInfo;
        else
            return null;
    }

    public long getLiveEdgeSN() {
        return liveEdgeSN;
    }

    /**
     * Concatenates the full backing arrays of all received pieces; an empty list gives an empty
     * array. The flip does not change what array() returns.
     */
    public synchronized byte[] getLoadedBuffer() {
        int size = bufArr.size();
        if (size == 0) {
            return new byte[0];
        }
        int totalLength = 0;
        for (int i = 0; i < size; i++) {
            totalLength += bufArr.get(i).array().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        for (int i = 0; i < size; i++) {
            buffer.put(bufArr.get(i).array());
        }
        ((Buffer) buffer).flip();
        return buffer.array();
    }

    public int getPeersConnected() {
        return peersConnected;
    }

    public PieceMessage getPieceMsg() {
        return pieceMsg;
    }

    public int getUploadSpeed() {
        return uploadSpeed;
    }

    public int getWeight() {
        return weight;
    }

    public void increContinuousHits() {
        continuousHits++;
    }

    /**
     * The element type depends on sequential, which METADATA sets, so this must run after the
     * metadata has been parsed for membership checks to match ids of the right type.
     */
    public void initBitField(JSONArray jsonArray) {
        bitmap.clear();
        for (int i=0; i < jsonArray.size(); i++) {
            if (sequential) {
                bitmap.add(jsonArray.getLong(i));
            } else {
                bitmap.add(jsonArray.getString(i));
            }
        }
    }

    /**
     * Example: idle gives downloadNum 0 and a download with an empty queue gives 1, both
     * available; any queued request makes it 2 and the channel unavailable.
     */
    public synchronized boolean isAvailable() {
        int dNum = downloadNum();
        if (LoggerUtil.isDebug()) Logger.d("isAvailable " + remotePeerId + " connected " + connected + " downloadNum " + dNum);
        return connected && dNum < 2 && !choked;
    }

    /**
     * Stricter than isAvailable: the channel must have no download running at all.
     */
    public synchronized boolean isAvailableUrgently() {
        return connected && !downloading && !choked;
    }

    public boolean isChoked() {
        return choked;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * Failures are reported to the callback in this overload.
     */
    public void loadBufferFromPeer(String segId, long sn, LoaderCallback callback, long timeoutMillSec) {
        loadBufferFromPeer(segId, sn, callback, timeoutMillSec, false);
    }

    @Override
    public void onSignal(JSONObject data) {
        if (listener != null)
            listener.onDataChannelSignal(this, data);
    }

    @Override
    public void peerChannelDidClose(String userId) {
        if (LoggerUtil.isDebug()) Logger.d("simplechannel closed " + userId);
        if (listener != null)
            listener.onDataChannelClose(this, false);
    }

    @Override
    public void peerChannelDidDisconnect(String userId) {
        if (LoggerUtil.isDebug()) Logger.d("simplechannel disconnected " + userId);
        if (downloading) {
            downloadTimeout();
            downloading = false;
        }
        if (msgListener != null) {
            synchronized (msgListener) {
                if (msgListener != null) {
                    msgListener.onDataChannelDisconnect(this);
                }
            }
        }
    }

    @Override
    public void peerChannelDidFail(String userId) {
        if (LoggerUtil.isDebug()) Logger.d("simplechannel failed " + userId);
        if (listener != null)
            listener.onDataChannelFail(this, true);
    }

    @Override
    public void peerChannelDidOpen(String userId) {
        if (LoggerUtil.isDebug()) Logger.d("simplechannel opened " + userId);
        // The connection timeout is cancelled as soon as the channel opens. connected becomes true
        // only if a listener is registered to be told.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (!connected) {
            if (listener != null) {
                listener.onDataChannelOpen(this);
                connected = true;
            }
        }
    }

    public void receiveSignal(JSONObject data) {
        // Signals arriving after the connection is up are ignored.
        if (peer.isConnected()) return;
        peer.signal(data);
    }

    public void resetContinuousHits(int counts) {
        Logger.i("reset " + remotePeerId + " continuousHits");
        this.continuousHits = counts;
    }

    /**
     * send binary data
     *
     * @param buffer a byte buffer object
     */
    public boolean sendBinaryData(ByteBuffer buffer) {
        // Returns false without sending when the peer is missing or not connected.
        if (peer == null || !peer.isConnected()) {
            Logger.w("peerChannel " + channelId + " not connected");
            return false;
        }
        boolean result = peer.sendBinary(buffer);
        if (!result) {
            Logger.w("datachannel send buffer error!");
        }
        return result;
    }

    /**
     * Example: 150000 bytes with chunkSize 64000 gives two full pieces and a 22000-byte remainder,
     * so three attachments. The PIECE header goes first, and binary data follows only if the
     * header was sent. The slices wrap the caller's array without copying. uploading is cleared on
     * every path.
     */
    public void sendBuffer(byte[] bytes, String remoteSegId, long remoteSn) {
        int piecesNum;
        if (bytes.length % chunkSize == 0) {
            piecesNum = bytes.length / chunkSize;
        } else {
            piecesNum = bytes.length / chunkSize + 1;
        }

        if (sendMsgPiece(remoteSn, remoteSegId, bytes.length, piecesNum)) {
            List<ByteBuffer> buffers = new ArrayList<>(piecesNum);
            int num = bytes.length / chunkSize;
            int left = bytes.length % chunkSize;
            int index = 0;
            for (int i = 0; i < num; i++) {
                buffers.add(ByteBuffer.wrap(bytes, index, chunkSize));
                index += chunkSize;
            }
            if (left > 0) {
                buffers.add(ByteBuffer.wrap(bytes, index, left));
            }
            for (int i = 0; i < buffers.size(); i++) {
                sendBinaryData(buffers.get(i));
            }
            // Start of the round trip that the PIECE_ACK handler uses to compute uploadSpeed.
            pieceSendTs = System.currentTimeMillis();
        }
        uploading = false;
    }

    /**
     * send metadata,send when datachannel build is completed
     *
     * @param t          object set of the id of the cache
     * @param sequential sequential mode
     */
    public boolean sendMetaData(HashSet<T> t, boolean sequential, int peersNum) {
        // The initiator notes the send time so the peer's METADATA reply can set the starting
        // weight.
        if (isInitiator) {
            timeSendRequest = System.currentTimeMillis();
        }
        // Reported as mobile unless the config marks this device as a set-top box.
        boolean mobile = !config.isSetTopBox();
        List<Object> bitfield = new ArrayList<>(t);
        JSONArray jsonArray = new JSONArray(bitfield);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "METADATA");
        jsonObject.put("field", jsonArray);
        jsonObject.put("platform", "ANDROID");
        jsonObject.put("channel", channelName);
        jsonObject.put("version", "2.8.1");
        jsonObject.put("sequential", sequential);
        jsonObject.put("peers", peersNum);
        jsonObject.put("mobile", mobile);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgChoke() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "CHOKE");
        return sendJSON(jsonObject);
    }

    public boolean sendMsgClose(boolean fatal) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "CLOSE");
        jsonObject.put("fatal", fatal);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgGetPeers() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "GET_PEERS");
        return sendJSON(jsonObject);
    }

    /**
     * The sign of sn only chooses the log text; seg_id is sent only when non-null.
     */
    public boolean sendMsgHave(long sn, String segId) {
        if (sn >= 0) {
            if (LoggerUtil.isDebug())
                Logger.d("sendMsgHave " + sn + " to " + remotePeerId);
        } else {
            if (LoggerUtil.isDebug())
                Logger.d("sendMsgHave " + segId + " to " + remotePeerId);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "HAVE");
        jsonObject.put("sn", sn);
        if (segId != null)
            jsonObject.put("seg_id", segId);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgLost(long sn, String segId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "LOST");
        jsonObject.put("sn", sn);
        jsonObject.put("seg_id", segId);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgPeers(JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PEERS");
        jsonObject.put("peers", jsonArray);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgPiece(long sn, String segId, int totalSize, int piecesNum) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PIECE");
        jsonObject.put("attachments", piecesNum);
        jsonObject.put("seg_id", segId);
        jsonObject.put("sn", sn);
        jsonObject.put("size", totalSize);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgPieceAbort(String reason) {
        uploading = false;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PIECE_ABORT");
        jsonObject.put("reason", reason);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgPlaylist(String url, String data, long sn) {
        SegmentInfo segInfo = playlists.get(url);
        // Skips sending, and reports success, when the peer has already sent a playlist for this
        // URL with the same or a newer sequence.
        if (segInfo != null && segInfo.sn >= sn) {
            return true;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PLAYLIST");
        jsonObject.put("url", url);
        jsonObject.put("data", data);
        jsonObject.put("seq", sn);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgSignal(String toPeerId, String fromPeerId, JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PEER_SIGNAL");
        jsonObject.put("action", "signal");
        jsonObject.put("to_peer_id", toPeerId);
        jsonObject.put("from_peer_id", fromPeerId);
        if (data != null) jsonObject.put("data", data);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgSignalReject(String toPeerId, String fromPeerId, String reason, boolean fatal) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PEER_SIGNAL");
        jsonObject.put("action", "reject");
        jsonObject.put("to_peer_id", toPeerId);
        jsonObject.put("from_peer_id", fromPeerId);
        jsonObject.put("fatal", fatal);
        if (reason != null) jsonObject.put("reason", reason);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgStats(int totalConns) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "STATS");
        jsonObject.put("total_conns", totalConns);
        return sendJSON(jsonObject);
    }

    public boolean sendMsgUnchoke() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "UNCHOKE");
        return sendJSON(jsonObject);
    }

    public void sendPartialBuffer(PieceMessage pm, List<ByteBuffer> subArr) {
        // The header carries pm's total size and attachment count unchanged, whatever the length
        // of subArr.
        if (sendMsgPiece(pm.sn, pm.segId, pm.size, pm.attachments)) {
            for (int j = 0; j < subArr.size(); j++) {
                sendBinaryData(subArr.get(j));
            }
        }
    }

    public boolean sendPieceNotFound(String segId, long sn) {
        // Clears uploading so the next REQUEST from the peer is served.
        uploading = false;
        if (LoggerUtil.isDebug())
            Logger.d("sendPieceNotFound " + sn + " to " + remotePeerId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PIECE_NOT_FOUND");
        jsonObject.put("sn", sn);
        if (segId != null)
            jsonObject.put("seg_id", segId);
        return sendJSON(jsonObject);
    }

    /**
     * request media data from peer
     *
     * @param sn the sn
     * @return true: success, otherwise false
     */
    public boolean sendRequestSegmentMsg(long sn, boolean isUrgent) {
        // Asks by sequence number only, with no seg_id. While a download is running, the request
        // is queued and true is returned without sending.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "REQUEST");
        jsonObject.put("sn", sn);
        jsonObject.put("urgent", isUrgent);
        if (downloading) {
            Logger.i("add req " + sn + " in queue");
            sendReqQueue.offer(jsonObject);  // 正在下载，把请求添加到发送队列
            return true;
        }
        return sendRequest(jsonObject);
    }

    public void sendSubscribeAccept(int level) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "SUBSCRIBE_ACCEPT");
        jsonObject.put("level", level);
        sendJSON(jsonObject);
    }

    public void sendSubscribeLevel(int level) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "SUBSCRIBE_LEVEL");
        jsonObject.put("level", level);
        sendJSON(jsonObject);
    }

    public void sendSubscribeReject(String reason) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "SUBSCRIBE_REJECT");
        jsonObject.put("reason", reason);
        sendJSON(jsonObject);
    }

    public void sendSubscribeRequest() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "SUBSCRIBE");
        sendJSON(jsonObject);
    }

    public void sendUnsubscribe(String reason) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "UNSUBSCRIBE");
        jsonObject.put("reason", reason);
        sendJSON(jsonObject);
    }

    public void setMsgListener(DataChannelMsgListener listener) {
        this.msgListener = listener;
    }

    public void setPieceMsg(PieceMessage msg) {
        // Stores a copy, so later changes to the caller's message do not affect this channel.
        pieceMsg = new PieceMessage(msg.sn, msg.segId, msg.size, msg.attachments);
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public void shareOnly() {
        // Marks the channel choked so it is not picked for downloads; REQUEST handling does not
        // check choked, so uploads to the peer continue.
        choked = true;
    }

    /**
     * 是否继续等待当前分片剩余部分的传输，依据已接收速度与剩余数据量除以timeout比较而定
     */
    public boolean shouldWaitForRemain(int timeout) {
        // Compares the speed so far with the speed needed to finish within timeout, both in bytes
        // per millisecond, so timeout is taken in milliseconds. Example: 300000 bytes received in
        // 600 ms gives 500; with bufSize 500000 and timeout 1000, the need is 200, so it returns
        // true. Any zero input or an empty buffer list returns false.
        if (timeout == 0) return false;
        if (bufArr.size() == 0) return false;
        if (pieceStartTs == 0) return false;
        int receivedLength = 0;
        for (ByteBuffer buffer : bufArr) {
            receivedLength += buffer.remaining();
        }
        int duration = Long.valueOf(System.currentTimeMillis() - pieceStartTs).intValue();  // ms
        if (duration == 0) return false;
        int webRTCSpeed = receivedLength / duration;
        int requiredSpeed = (bufSize - receivedLength) / timeout;
        return webRTCSpeed >= requiredSpeed;
    }

    @Override
    public String toString() {
        return "peerId " + remotePeerId + " weight " + weight + " platform " + platform + "," + "\n";
    }

    public void unregisterListener() {
        listener = null;
    }

    public void unregisterMsgListener() {
        msgListener = null;
    }

    // 取消连接超时任务并移除监听；结束请求定时器，未到时的请求超时任务随即在线程池中执行
    private void clearListeners() {
        // Once the timer is cancelled, it rejects newly scheduled tasks, so loadBufferFromPeer
        // cannot run after close or dispose. A timeout task that was still pending runs
        // immediately on the pool.
        mainHandler.removeCallbacks(timeoutRunnable);
        listener = null;
        msgListener = null;
        timer.cancel();
        if (requestTimeoutTask != null && requestTimeoutTask.cancel()) FixedThreadPool.getInstance().execute(requestTimeoutTask);
    }

    /**
     * Every outgoing message passes through here; false means the peer is not connected or the
     * send failed.
     */
    private boolean sendJSON(JSONObject jsonObject) {
        if (peer == null || !peer.isConnected()) {
            Logger.w("peerChannel " + channelId + " not connected");
            return false;
        }
        if (LoggerUtil.isDebug())
            Logger.d("dc bufferSize " + peer.getBufferedAmount() + " sendJSON " + jsonObject + " to " + remotePeerId);
        boolean result = peer.sendJSON(jsonObject);
        if (!result) {
            Logger.w("datachannel send json error!");
        }
        return result;
    }

    /**
     * peerChannel根据其weight进行排序
     */
    @Override
    public int compareTo(DataChannel another) {
        // weight值越大排在前面， 为0的排在最后
        if (another.getWeight() == 0) {
            // Example: weights 3000 against 1000 give -2000, so this channel sorts first; weight 0
            // against 500 gives 1, so this channel sorts after; two zeros compare equal.
            return weight == 0 ? 0 : 1;
        } else if (weight == 0) {
            return -1;
        } else {
            return another.getWeight() - weight;
        }
    }

    /**
     * Segment id of the latest loadBufferFromPeer. Only data or misses for this id reach the
     * loader callback as a response.
     */
    private String criticalSegId;

    /**
     * Replaces any earlier callback and timeout: the previous callback will not be called, and the
     * previous timeout task is cancelled and superseded. The request is always urgent and is
     * queued while a download is running, but its timeout starts counting now.
     */
    public void loadBufferFromPeer(String segId, long sn, LoaderCallback loaderCallback, long timeoutMillSec, boolean disableCallbackOnFail) {
        this.disableCallbackOnFail = disableCallbackOnFail;
        this.loaderCallback = loaderCallback;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "REQUEST");
        jsonObject.put("sn", sn);
        jsonObject.put("seg_id", segId);
        jsonObject.put("urgent", true);
        this.criticalSegId = segId;

        if (downloading) {
            Logger.i("add req " + segId + " in queue");
            sendReqQueue.offer(jsonObject);  // 正在下载，把请求添加到发送队列
        } else {
            sendRequest(jsonObject);
        }

        // 添加延时任务，取代上一个请求的
        if (requestTimeoutTask != null) requestTimeoutTask.cancel();
        requestTimeoutTask = new RequestTimeoutTask(this);
        timer.schedule(requestTimeoutTask, timeoutMillSec);
    }

    // 标记为下载中并发送请求
    private boolean sendRequest(JSONObject jsonObject) {
        // Set under the object lock so that the synchronized availability checks see a consistent
        // state.
        synchronized (this) {
            downloading = true;
        }
        timeSendRequest = System.currentTimeMillis();
        return sendJSON(jsonObject);
    }

    // Handle binary data which has been received completely
    private void handleBinaryData() {
        // Assembly fails if the pieces hold more than the announced size. The buffer capacity is
        // the smaller of the announced and received sizes, so any piece that overflows it triggers
        // the early failure return.
        if (LoggerUtil.isDebug()) Logger.d("handleBinaryData " + bufSegId);
        long receivedSize = 0;
        for (ByteBuffer data : bufArr) {
            receivedSize += data.remaining();
        }
        int capacity = (int) Math.max(0L, Math.min(bufSize, receivedSize));
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        int totalSize = 0;
        for (ByteBuffer data : bufArr) {
            if (buffer.remaining() < data.remaining()) {
                Logger.e("buffer.remaining() < data.remaining()");
                if (requestTimeoutTask != null) { // 取消超时任务
                    requestTimeoutTask.cancel();
                }
                if (loaderCallback != null && !disableCallbackOnFail) loaderCallback.onFailure(bufSegId, false);
                return;
            }
            totalSize += data.remaining();
            buffer.put(data);
        }
        ((Buffer) buffer).flip();
        byte[] bytes = buffer.array();
        // The segment is accepted only when the assembled length equals the announced size and
        // UtilFunc.isVideoContentType accepts that length. Otherwise the loader callback is failed
        // and the message listener is told of a download error.
        if (totalSize != bufSize || !UtilFunc.isVideoContentType(totalSize)) {
            if (!UtilFunc.isVideoContentType(totalSize)) { // 可能获得了无用的数据段
                Logger.e("bufSegId " + bufSegId + " length is " + totalSize);
            } else {
                Logger.e(bufSegId + " expectedSize %d not equal to totalSize %d!", bufSize, totalSize);
            }
            if (loaderCallback != null) {
                if (requestTimeoutTask != null) { // 取消超时任务
                    requestTimeoutTask.cancel();
                }
                if (!disableCallbackOnFail) loaderCallback.onFailure(bufSegId, false);
                loaderCallback = null;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelDownloadError(this, bufSegId, bufSN);
                    }
                }
            }
        } else {
            try {
                if (loaderCallback != null) {
                    if (requestTimeoutTask != null) { // 取消超时任务
                        requestTimeoutTask.cancel();
                    }
                    // A complete segment reaches the loader only if it is the one the loader is
                    // waiting for; a segment from a queued plain sn request fails the pending
                    // callback instead.
                    boolean proceed = bufSegId.equals(criticalSegId);
                    if (proceed) {
                        if (loaderCallback != null) loaderCallback.onResponse(bytes, HlsSegment.getDefaultContentType());
                        chokeCount = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId " + bufSegId + " not equal to criticalSegId " + criticalSegId);
                        if (loaderCallback != null && !disableCallbackOnFail) loaderCallback.onFailure(bufSegId, false);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (loaderCallback != null && !disableCallbackOnFail) loaderCallback.onFailure(bufSegId, true);
            } finally {
                // The callback is dropped whether it was answered, failed or threw, so it is used
                // at most once.
                loaderCallback = null;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        // The message listener receives every complete, correctly sized segment,
                        // even when no loader was waiting, together with the current weight.
                        msgListener.onDataChannelResponse(this, bufSN, bufSegId, buffer.array(), weight);
                    }
                }
            }
        }
    }

}
