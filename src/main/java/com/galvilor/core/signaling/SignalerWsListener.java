/*
 * Turns WebSocket events from the connection manager into calls on the owning WsSignaler and its
 * SignalListener. Text frames are parsed as JSON. The "close" and "ver" actions are handled here,
 * and any other message with an action goes to the listener. Failures are logged and, apart from
 * socket exceptions, reported once per signaler through the shared errorReported flag.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.WsManager.BaseWsListener;
import com.orhanobut.logger.Logger;

import java.net.SocketException;

import okhttp3.Response;

import okio.ByteString;

@SuppressWarnings("unused")
class SignalerWsListener extends BaseWsListener {

    SignalerWsListener(WsSignaler signaler) {
        this.signaler = signaler;
    }

    @Override
    public void onOpen(Response response) {
        Logger.i("signaler websocket connection opened");
        if (null != signaler.listener) signaler.listener.onOpen();
    }

    @Override
    public void onMessage(ByteString bytes) {
    }

    @Override
    public void onMessage(String text) {
        if (LoggerUtil.isDebug()) Logger.d("signaler onMessage " + text);
        try {
            JSONObject msg = JSONObject.parseObject(text);
            String action = msg.getString("action");
            // Messages without an action field are dropped silently and never reach the listener.
            if (action == null) {
                return;
            }
            // A server-sent close shuts the signaler down before the reason is logged, and the
            // message is not forwarded.
            if (action.equals("close")) {
                signaler.close();
                Logger.w("server close signaler reason "+msg.getString("reason"));
                return;
            } else if (action.equals("ver")) {
                msg.getIntValue("ver");
                return;
            }

            // The listener is read at delivery time, so once destroy() clears it, messages are
            // discarded.
            if (null != signaler.listener) signaler.listener.onMessage(msg);

        } catch (Exception e) {
            // Parse errors are caught and only printed, and the frame is dropped.
            e.printStackTrace();
        }

    }

    /**
     * 断开连接接口
     */
    @Override
    public void onClosed(int code, String reason) {
        Logger.i("signaler connection closed, code:%d, reason:%s", code, reason);
        if (null != signaler.listener) signaler.listener.onClose();
    }

    /**
     * 连接错误
     */
    @Override
    public void onFailure(Throwable ex, Response response) {
        // Socket exceptions are neither logged nor reported.
        if (ex instanceof SocketException) {
            return;
        }
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
        // only the first failure is reported
        if (signaler.errorReported) {
            return;
        }
        ErrorReporter.getInstance().reportError(new EngineException(ex));
        signaler.errorReported = true;
    }

    /**
     * 重连接口
     */
    @Override
    public void onReconnect() {
        Logger.i("signaler websocket reconnect");
    }

    final WsSignaler signaler;
}
