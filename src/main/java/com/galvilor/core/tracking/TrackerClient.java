/*
 * Runs one peer's session in a stream's P2P channel, from the join request to teardown.
 * doChannelReq posts the join and queues a retry on taskTimer; the first accepted answer in
 * handleChannelResponse sets peerId and then starts everything else in order: the HLS scheduler,
 * the stats timer, the signaler and the first peers request. Peer ids from the tracker or from
 * other peers collect in pendingPeers, and each becomes an initiator channel once the signaler is
 * open. Offers from the signaler or relayed over a channel become answerer channels. stopP2p is
 * final, because it cancels taskTimer for good. The static settings are shared by every instance.
 */
package com.galvilor.core.tracking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.hls.SnScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.signaling.Signaling;
import com.galvilor.core.signaling.WsSignaler;
import com.galvilor.core.utils.HttpClientHolder;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One P2P session of a stream at the tracker. It joins the channel (POST {announce}/channel),
 * then creates the scheduler, reports stats on a timer (.../node/{peerId}/stats), connects the
 * signaler and asks for peers (.../node/{peerId}/peers). To each listed peer it opens a
 * DataChannel as initiator; a peer whose offer arrives through the signaler gets one as answerer.
 * Peers listed before the signaler is open wait until it opens.
 */
public class TrackerClient implements DataChannelListener {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Delay before the queued ChannelRequestTask runs; handleChannelResponse cancels it once an
     * answer is accepted or refused.
     */
    private static final long CHANNEL_RETRY_MS = 30000;
    /**
     * Delay before the queued PeerRequestTask runs; schedulePeersRequest keeps at most one queued
     * at a time.
     */
    private static final long PEERS_REQUEST_MS = 20000;
    private static final int SIGNAL_PING_SECONDS = 30;

    /**
     * Main-thread handler, so listener callbacks (onPeers, server disconnect) always arrive on the
     * UI thread, whatever thread raised them.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    private static Context context;
    private static volatile boolean httpRangeSupported;
    /**
     * Static and shared by every client; read when the join body is built, when the scheduler is
     * created and for each new DataChannel, so it must be set before doChannelReq.
     */
    private static volatile boolean live = true;
    private static volatile long startSN = 0;
    private static volatile long endSN = -1;

    final String token;
    final String channelId;
    final P2pConfig config;
    final String natType;
    final String mediaType;
    final boolean isHls;
    final boolean isHevc;

    volatile P2pStatisticsListener p2pListener;
    volatile P2pScheduler scheduler;
    volatile boolean connected;
    volatile boolean morePeersScheduled;
    volatile boolean serverAskedLast;
    /**
     * Server value min_conns replaces this default only when it is above zero.
     */
    volatile int minConns = 3;
    volatile int totalConnected;
    volatile int statsFailures;
    volatile Timer timer;
    /**
     * Count of channels that failed, sent in each stats report.
     */
    final AtomicInteger failConns = new AtomicInteger();
    /**
     * Count of channels that reached open; totalConnected is raised together with it.
     */
    final AtomicInteger connCount = new AtomicInteger();
    volatile String peerId;

    /**
     * Daemon timer for join retries and peers requests; once stopP2p cancels it, schedule() drops
     * every later task.
     */
    private final Timer taskTimer = new Timer("tracker-tasks", true);
    /**
     * One channel per remote peer id, including channels that are still negotiating; the size
     * limit in config counts these too.
     */
    private final Map<String, DataChannel> dataChannels = new ConcurrentHashMap<>();
    /**
     * Ids waiting for an open signaler; being a set, a peer listed twice is queued once.
     */
    private final Set<String> pendingPeers = ConcurrentHashMap.newKeySet();
    private volatile Signaling signaler;
    private volatile TimerTask channelRetry;
    private volatile boolean stopped;

    /**
     * Only stores the settings; nothing touches the network until doChannelReq.
     */
    public TrackerClient(String token, String channelId, P2pConfig config, P2pStatisticsListener listener, String natType, String mediaType, boolean isHls, boolean isHevc) {
        this.token = token;
        this.channelId = channelId;
        this.config = config;
        this.p2pListener = listener;
        this.natType = natType;
        this.mediaType = mediaType;
        this.isHls = isHls;
        this.isHevc = isHevc;
    }

    public static void setContext(Context ctx) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Where schedulers keep segment files, or null without a context. */
    public static String getCacheDir() {
        // For a cache directory D this returns D/p2p; the directory is not created here.
        return context == null ? null : new File(context.getCacheDir(), "p2p").getAbsolutePath();
    }

    public static void setHttpRangeSupported(boolean supported) {
        httpRangeSupported = supported;
    }

    public static boolean isHttpRangeSupported() {
        return httpRangeSupported;
    }

    /** Whether the stream being joined is live; set by the proxy before the channel request. */
    public static void setLive(boolean isLive) {
        live = isLive;
    }

    public static void setStartSN(long sn) {
        startSN = sn;
    }

    public static long getStartSN() {
        return startSN;
    }

    public static void setEndSN(long sn) {
        endSN = sn;
    }

    public static long getEndSN() {
        return endSN;
    }

    public String getPeerId() {
        return peerId;
    }

    public boolean isConnected() {
        return connected;
    }

    public P2pScheduler getScheduler() {
        return scheduler;
    }

    public void setP2pListener(P2pStatisticsListener listener) {
        // Stored for schedulers created later and pushed at once to the current one.
        p2pListener = listener;
        P2pScheduler s = scheduler;
        if (s != null) s.setP2pListener(listener);
    }

    private String nodeUrl(String action) {
        // For channel C, peer P and action "stats" this gives {announce}/channel/C/node/P/stats;
        // callers check peerId first so "null" never reaches the path.
        return config.getAnnounce() + "/channel/" + channelId + "/node/" + peerId + "/" + action;
    }

    private void post(String url, JSONObject body, Callback callback) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, body.toJSONString())).build();
        // Asynchronous: the callback runs later on an OkHttp thread, not on the caller's thread.
        HttpClientHolder.getClient().newCall(request).enqueue(callback);
    }

    /**
     * Asks to join the channel; it is asked again later until an answer arrives.
     */
    public void doChannelReq() {
        if (stopped) return;
        JSONObject body = new JSONObject();
        body.put("channel", channelId);
        body.put("token", token);
        body.put("device", "android");
        body.put("natType", natType);
        body.put("type", mediaType);
        body.put("live", live);
        body.put("hls", isHls);
        body.put("hevc", isHevc);
        post(config.getAnnounce() + "/channel", body, new ChannelCallback(this));
        // Each call queues a fresh retry and overwrites channelRetry, so only the newest retry can
        // be cancelled by a response.
        TimerTask retry = new ChannelRequestTask(this);
        channelRetry = retry;
        schedule(retry, CHANNEL_RETRY_MS);
    }

    private void schedule(TimerTask task, long delay) {
        try {
            // Timer.schedule throws once the timer is cancelled; swallowing it turns every late
            // request after stopP2p into a no-op.
            taskTimer.schedule(task, delay);
        } catch (IllegalStateException e) {
            // stopped meanwhile: the timer is cancelled
        }
    }

    synchronized void handleChannelResponse(JSONObject obj) {
        // Synchronized, with this check, so only the first accepted answer takes effect; answers
        // to earlier retries arriving later are ignored.
        if (stopped || peerId != null) return;
        TimerTask retry = channelRetry;
        // A refusal (ret not 0) cancels the retry and ends the session's start; no scheduler,
        // signaler or peers follow.
        if (obj.getIntValue("ret") != 0) {
            if (retry != null) retry.cancel();
            JSONObject data = obj.getJSONObject("data");
            Logger.e("channel request refused: " + (data == null ? "" : data.getString("msg")));
            return;
        }
        JSONObject data = obj.getJSONObject("data");
        // An answer without an id leaves the retry queued, so the channel is asked for again.
        if (data == null || data.getString("id") == null) return;
        if (retry != null) retry.cancel();
        peerId = data.getString("id");
        if (data.getIntValue("min_conns") > 0) minConns = data.getIntValue("min_conns");
        // report_interval 15 gives 15000 ms; a missing or zero value gives 60000 ms.
        long reportInterval = data.getIntValue("report_interval") > 0 ? data.getIntValue("report_interval") * 1000L : 60000;
        Logger.i("joined channel " + channelId + " as " + peerId);
        // Only HLS streams get a scheduler; with none, reportStats returns at once and
        // connectPendingPeers and onSignal open no channels.
        if (isHls) {
            scheduler = new SnScheduler(config, p2pListener, live);
        }
        // Separate from taskTimer; the first report comes one full interval after joining.
        Timer statsTimer = new Timer("tracker-stats", true);
        statsTimer.schedule(new StatsReportTask(this), reportInterval, reportInterval);
        timer = statsTimer;
        // The peer id goes into the signaler address as a query parameter: "?id=P" is appended, or
        // "&id=P" when the address already has a query.
        WsSignaler ws = new WsSignaler(config.getWsSignalerAddr()
                + (config.getWsSignalerAddr().contains("?") ? "&id=" : "?id=") + peerId, SIGNAL_PING_SECONDS);
        ws.setListener(new SignalEventsListener(this));
        // Assigned before connect so addPeers and relayed signals see the signaler even before it
        // is open.
        signaler = ws;
        ws.connect();
        // Asked at once; the peers listed stay pending until connectPendingPeers runs with the
        // signaler open.
        doPeersReq();
    }

    void doPeersReq() {
        if (stopped || peerId == null) return;
        post(nodeUrl("peers"), new JSONObject(), new PeersCallback(this));
        // Also queues the next request 20 s later unless one is already queued.
        schedulePeersRequest();
    }

    void handlePeersResponse(JSONObject obj) {
        JSONObject data = obj.getJSONObject("data");
        JSONArray peers = data == null ? null : data.getJSONArray("peers");
        if (peers != null) {
            addPeers(peers);
            P2pScheduler s = scheduler;
            // The count passed is the length of the list the server sent, including peers skipped
            // in addPeers.
            if (s != null) s.notifyPeersLoaded(peers.size());
        }
    }

    private void addPeers(JSONArray peers) {
        for (int i = 0; i < peers.size(); i++) {
            JSONObject peer = peers.getJSONObject(i);
            String id = peer == null ? null : peer.getString("id");
            // Skips entries without id, our own id and peers that already have a channel.
            if (id == null || id.equals(peerId) || dataChannels.containsKey(id)) continue;
            pendingPeers.add(id);
        }
        Signaling s = signaler;
        if (s != null && s.isOpen()) connectPendingPeers();
    }

    /**
     * Opens a DataChannel to each peer waiting for the signaler.
     */
    void connectPendingPeers() {
        // The key set of a concurrent map allows removal while iterating; ids added during the
        // loop may or may not be seen in this pass.
        for (String id : pendingPeers) {
            pendingPeers.remove(id);
            P2pScheduler s = scheduler;
            // A skipped id has already been removed, so it is dropped, not retried, until some
            // list names it again.
            if (stopped || s == null || dataChannels.containsKey(id) || dataChannels.size() >= config.getMaxPeerConns()) {
                continue;
            }
            Logger.i("connect to peer " + id);
            dataChannels.put(id, newDataChannel(id, true));
        }
    }

    /**
     * Dereferences scheduler, so every caller checks it is non-null first.
     */
    private DataChannel newDataChannel(String remotePeerId, boolean isInitiator) {
        return new DataChannel(peerId, remotePeerId, isInitiator, config, this, live, channelId,
                scheduler.isSequential(), null, null);
    }

    private void schedulePeersRequest() {
        if (stopped || morePeersScheduled) return;
        morePeersScheduled = true;
        schedule(new PeerRequestTask(this), PEERS_REQUEST_MS);
    }

    /**
     * A message relayed by the signaling server: a peer's signal (answered with a new channel
     * when it is the first) or its reject.
     */
    void handleRelayMessage(JSONObject msg) {
        String action = msg.getString("action");
        String fromPeerId = msg.getString("from_peer_id");
        // Messages with no sender, or arriving after stop, are ignored.
        if (fromPeerId == null || stopped) return;
        if ("signal".equals(action)) {
            onSignal(fromPeerId, msg.getJSONObject("data"));
        } else if ("reject".equals(action)) {
            Logger.w("peer " + fromPeerId + " rejected: " + msg.getString("reason"));
            // Removed from the map before close, so the removal in removeChannel finds nothing
            // more to take out.
            DataChannel dc = dataChannels.remove(fromPeerId);
            if (dc != null) dc.close();
        }
    }

    private void onSignal(String fromPeerId, JSONObject data) {
        if (data == null) return;
        // A known peer just gets the signal; an unknown one is refused over the signaler when at
        // the limit, or else gets a new answerer channel.
        DataChannel dc = dataChannels.get(fromPeerId);
        if (dc == null) {
            if (scheduler == null) return;
            if (dataChannels.size() >= config.getMaxPeerConns()) {
                Signaling s = signaler;
                if (s != null) s.sendReject(fromPeerId, "too many peers", false);
                return;
            }
            dc = newDataChannel(fromPeerId, false);
            // Guards against two threads creating a channel for the same peer at once: the loser's
            // channel is disposed and the signal goes to the one in the map.
            DataChannel existing = dataChannels.putIfAbsent(fromPeerId, dc);
            if (existing != null) {
                dc.dispose();
                dc = existing;
            }
        }
        dc.receiveSignal(data);
    }

    void reportStats() {
        P2pScheduler s = scheduler;
        // Nothing is reported before the join, without a scheduler or after stop.
        if (s == null || peerId == null || stopped) return;
        // Each value is read once and handed to StatsCallback as well, so the callback sees
        // exactly the numbers that were sent.
        long p2pDownloaded = s.getP2pDownloaded();
        long p2pUploaded = s.getP2pUploaded();
        long httpDownloaded = s.getHttpDownloaded();
        int fails = failConns.get();
        int conns = connCount.get();
        JSONObject body = new JSONObject();
        body.put("p2p", p2pDownloaded);
        body.put("share", p2pUploaded);
        body.put("http", httpDownloaded);
        body.put("failConns", fails);
        body.put("conns", conns);
        body.put("peers", s.getPeersNum());
        post(nodeUrl("stats"), body, new StatsCallback(this, p2pDownloaded, p2pUploaded, httpDownloaded, fails, conns));
    }

    /**
     * Ends the session: timers, signaler, peer links and scheduler. A listener that heard the
     * server connect hears it disconnect.
     */
    public synchronized void stopP2p() {
        // Set first, so calls racing with teardown return early; the cancelled taskTimer makes
        // this client unusable for a new session.
        stopped = true;
        taskTimer.cancel();
        Timer t = timer;
        if (t != null) t.cancel();
        timer = null;
        Signaling s = signaler;
        if (s != null) s.destroy();
        for (DataChannel dc : dataChannels.values()) {
            dc.close();
        }
        dataChannels.clear();
        pendingPeers.clear();
        P2pScheduler sch = scheduler;
        if (sch != null) sch.destroy();
        scheduler = null;
        // The disconnect event is posted only when connected was true, so a listener never hears a
        // disconnect without a connect.
        if (connected && p2pListener != null) handler.post(new ServerDisconnectNotifier(this));
        connected = false;
    }

    private void removeChannel(DataChannel dc) {
        // The two-argument remove takes the entry out only if it still maps to this channel, so a
        // newer channel for the same peer stays.
        dataChannels.remove(dc.remotePeerId, dc);
        P2pScheduler s = scheduler;
        if (s != null) s.breakOffPeer(dc);
        dc.close();
        notifyPeers();
        // Losing a peer queues a peers request to find replacements.
        schedulePeersRequest();
    }

    private void notifyPeers() {
        final P2pStatisticsListener l = p2pListener;
        P2pScheduler s = scheduler;
        if (l == null || s == null) return;
        // The peer list is taken on the calling thread and only delivered on the main thread.
        final List<String> peers = s.getPeerIds();
        handler.post(() -> l.onPeers(peers));
    }

    @Override
    public void onDataChannelOpen(DataChannel dc) {
        Logger.i("datachannel open " + dc.channelId);
        connCount.incrementAndGet();
        totalConnected++;
        P2pScheduler s = scheduler;
        if (s != null) s.handshakePeer(dc);
    }

    @Override
    public void onDataChannelMetaData(DataChannel dc, JSONArray field) {
        P2pScheduler s = scheduler;
        // Metadata from a channel no longer in the map (removed or replaced) is ignored; a missing
        // field counts as an empty list.
        if (s == null || dataChannels.get(dc.remotePeerId) != dc) return;
        s.addPeer(dc, field == null ? new JSONArray() : field);
        notifyPeers();
    }

    @Override
    public void onDataChannelSignal(DataChannel dc, JSONObject data) {
        Signaling s = signaler;
        if (s != null) s.sendSignal(dc.remotePeerId, data);
    }

    @Override
    public void onDataChannelFail(DataChannel dc, boolean fatal) {
        Logger.w("datachannel failed " + dc.channelId);
        failConns.incrementAndGet();
        removeChannel(dc);
    }

    @Override
    public void onDataChannelClose(DataChannel dc, boolean fatal) {
        Logger.i("datachannel closed " + dc.channelId);
        removeChannel(dc);
    }

    @Override
    public void onDataChannelGetPeers(DataChannel dc) {
        // Answers a peer's request with the ids of all our other channels, including ones still
        // negotiating, never the requester itself.
        JSONArray peers = new JSONArray();
        for (String id : dataChannels.keySet()) {
            if (id.equals(dc.remotePeerId)) continue;
            JSONObject peer = new JSONObject();
            peer.put("id", id);
            peers.add(peer);
        }
        dc.sendMsgPeers(peers);
    }

    @Override
    public void onDataChannelPeers(DataChannel dc, JSONArray peers) {
        addPeers(peers);
        schedulePeersRequest();
    }

    @Override
    public void onDataChannelPeerSignal(DataChannel dc, String action, String toPeerId, String fromPeerId, JSONObject data, String reason, boolean fatal) {
        // A signal addressed to us is handled as if the signaling server had brought it; a reject
        // addressed to us is ignored here.
        if (toPeerId.equals(peerId)) {
            if ("signal".equals(action)) onSignal(fromPeerId, data);
            return;
        }
        DataChannel target = dataChannels.get(toPeerId);
        // Relays only over an open channel to the addressee; otherwise the message is dropped
        // silently.
        if (target == null || !target.connected) return;
        if ("signal".equals(action)) {
            target.sendMsgSignal(toPeerId, fromPeerId, data);
        } else {
            target.sendMsgSignalReject(toPeerId, fromPeerId, reason, fatal);
        }
    }
}
