/*
 * Implements Signaling over a reconnecting WebSocket built on an OkHttp client made for each
 * signaler. The constructor wires a SignalerWsListener back to this object, which reads the
 * package-private listener and errorReported fields. Status checks map the connection manager's
 * numeric status. Outgoing signal and reject messages are wrapped as JSON with an action and a
 * target peer id, and are sent only while the socket is connected.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.HttpClientHolder;
import com.galvilor.core.utils.WsManager.WsConnection;
import com.orhanobut.logger.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class WsSignaler implements Signaling {

    private String url;
    @SuppressWarnings("FieldCanBeLocal")
    private WsConnection wsManager;
    /**
     * Package-private so SignalerWsListener can forward events to it; while null, events are
     * dropped.
     */
    SignalListener listener;
    /**
     * Set by SignalerWsListener after its first reported failure and never cleared here.
     */
    boolean errorReported = false;

    public WsSignaler(String url, int pingIntervalSeconds) {
        this.url = url;
        if (LoggerUtil.isDebug()) Logger.d("websocket addr：%s", this.url);

        // Random jitter: for example, Math.random() of 0.5 gives 0.5*45+15 = 37.5, which is
        // truncated to 37 seconds and passed on as 37000 ms.
        int reconnectSeconds = (int) (Math.random() * 45 + 15); // [15, 60)
        // Derived from the shared client.
        OkHttpClient wsClient = HttpClientHolder.getClient().newBuilder()
                .pingInterval(pingIntervalSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        wsManager = new WsConnection.Builder(TrackerClient.getContext())
                .wsUrl(url)
                .needReconnect(true)
                .reconnectInterval(reconnectSeconds * 1000)
                .reconnectMultiplier(1.3)
                .client(wsClient)
                .build();

        wsManager.setWsStatusListener(new SignalerWsListener(this));
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Returns early when the status is already -1, so a second close does not call stopConnect
        // again.
        if (isClosing() || isClosed()) return;

        wsManager.stopConnect();
    }

    /**
     * 连接到服务器
     */
    @Override
    public void connect() {
        wsManager.startConnect();
    }

    @Override
    public void destroy() {
        // Clearing the listener first keeps any later close event from reaching it.
        listener = null;
        this.close();
    }

    // status: -1 disconnected, 0 connecting, 1 connected
    @Override
    public boolean isClosed() {
        return wsManager.getCurrentStatus() == -1;
    }

    @Override
    public boolean isClosing() {
        return wsManager.getCurrentStatus() == -1;
    }

    @Override
    public boolean isOpen() {
        return wsManager.getCurrentStatus() == 1;
    }

    @Override
    public void reconnect() {
        // Starts a connection only from the disconnected state, so no second attempt begins while
        // one is open or in progress.
        if (wsManager.getCurrentStatus() != 1
                && wsManager.getCurrentStatus() != 0) {
            wsManager.startConnect();
        }
    }

    @Override
    public void sendReject(String toPeerId, String reason, boolean fatal) {
        JSONObject obj = new JSONObject();
        obj.put("action", "reject");
        obj.put("to_peer_id", toPeerId); // peer id of the receiver
        // The fatal key is written only when it is true, and reason only when it is non-null.
        if (fatal) obj.put("fatal", true);
        if (null != reason) obj.put("reason", reason);
        this.sendJson(obj);
    }

    @Override
    public void sendSignal(String toPeerId, JSONObject signal) {
        JSONObject obj = new JSONObject();
        obj.put("to_peer_id", toPeerId); // peer id of the receiver
        obj.put("action", "signal");
        obj.put("data", signal);
        sendJson(obj);
    }

    @Override
    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    private void sendJson(JSONObject obj) {
        if (LoggerUtil.isDebug()) Logger.d("send signal " + obj);
        // Messages sent while the socket is not connected are logged and dropped, not queued.
        if (wsManager.isWsConnected()) {
            wsManager.sendMessage(obj.toJSONString());
        } else {
            Logger.e("signaler send msg failed");
        }
    }
}
