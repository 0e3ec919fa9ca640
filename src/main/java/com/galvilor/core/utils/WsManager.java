/*
 * Wraps OkHttp websockets so one logical connection can outlive many sockets. WsConnection is
 * built through its Builder; startConnect calls connect, which opens a socket whose SocketListener
 * drops events from any socket that is no longer current. A close or failure resets the status and
 * calls tryReconnect, which posts reconnectTask on the main looper, so later connects run on the
 * main thread. stopConnect sets manualClose, which blocks both connect and tryReconnect until
 * startConnect clears it.
 */
package com.galvilor.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.logger.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * An auto-reconnecting websocket over OkHttp.
 */
public final class WsManager {

    /**
     * Holds only nested types and is never instantiated.
     */
    private WsManager() {
    }

    /**
     * Websocket events; every method may be overridden and does nothing by default.
     */
    public abstract static class BaseWsListener {

        public void onOpen(Response response) {
        }

        public void onMessage(String text) {
        }

        public void onMessage(ByteString bytes) {
        }

        public void onClosed(int code, String reason) {
        }

        public void onFailure(Throwable t, Response response) {
        }

        public void onReconnect() {
        }
    }

    /**
     * One websocket. Status: -1 disconnected, 0 connecting, 1 connected. After an unexpected
     * close or failure it reconnects when needReconnect is set, each wait reconnectMultiplier
     * times the previous one; stopConnect is a manual close and ends reconnecting.
     */
    public static class WsConnection {

        /**
         * One main-looper handler shared by all connections, so every reconnect runs on the UI
         * thread.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());

        private final Context context;
        private final String wsUrl;
        private final boolean needReconnect;
        private final int reconnectInterval;
        private final double reconnectMultiplier;
        private final OkHttpClient client;
        private volatile int status = -1;
        private volatile boolean manualClose;
        private volatile WebSocket webSocket;
        private BaseWsListener listener;
        /**
         * Exponent of the backoff, raised on each retry and reset only when a socket opens.
         */
        private int reconnectCount;
        /**
         * A single instance, so removeCallbacks in startConnect and stopConnect can cancel a
         * reconnect still waiting.
         */
        private final Runnable reconnectTask = new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onReconnect();
                connect();
            }
        };

        private WsConnection(Builder builder) {
            context = builder.context;
            wsUrl = builder.wsUrl;
            needReconnect = builder.needReconnect;
            reconnectInterval = builder.reconnectInterval;
            reconnectMultiplier = builder.reconnectMultiplier;
            // Without a client of its own the connection uses the engine's shared client.
            client = builder.client != null ? builder.client : HttpClientHolder.getClient();
        }

        public void setWsStatusListener(BaseWsListener listener) {
            this.listener = listener;
        }

        /**
         * connect does nothing unless the status is -1, so calling this while connecting or
         * connected changes nothing.
         */
        public synchronized void startConnect() {
            manualClose = false;
            handler.removeCallbacks(reconnectTask);
            connect();
        }

        public synchronized void stopConnect() {
            // With manualClose set, the onClosed that follows still resets state and notifies the
            // listener, but tryReconnect returns at once.
            manualClose = true;
            handler.removeCallbacks(reconnectTask);
            status = -1;
            WebSocket ws = webSocket;
            // close returns false when a close is already under way or the socket is closed;
            // cancel then drops it at once.
            if (ws != null && !ws.close(1000, "normal close")) {
                ws.cancel();
            }
        }

        public int getCurrentStatus() {
            return status;
        }

        public boolean isWsConnected() {
            return status == 1;
        }

        public boolean sendMessage(String msg) {
            WebSocket ws = webSocket;
            // False when not connected or when OkHttp refuses the message, as it does while
            // closing.
            return ws != null && status == 1 && ws.send(msg);
        }

        private synchronized void connect() {
            if (manualClose || status != -1) return;
            // No network is handled like a failure: a retry is queued, or nothing more happens
            // when reconnecting is off.
            if (!isNetworkConnected()) {
                tryReconnect();
                return;
            }
            status = 0;
            webSocket = client.newWebSocket(new Request.Builder().url(wsUrl).build(), new SocketListener());
        }

        private boolean isNetworkConnected() {
            // Without a context or connectivity service the network is assumed to be up.
            if (context == null) return true;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        private void tryReconnect() {
            if (!needReconnect || manualClose) return;
            // With interval 10000 and multiplier 2 the waits are 10000, 20000, 40000 ms; with the
            // default multiplier 1.0 every wait is 10000 ms.
            long delay = (long) (reconnectInterval * Math.pow(reconnectMultiplier, reconnectCount++));
            Logger.i("websocket reconnect in %d ms", delay);
            handler.postDelayed(reconnectTask, delay);
        }

        private class SocketListener extends WebSocketListener {

            private boolean current(WebSocket ws) {
                // Events from a socket replaced by a later connect, or already cleared, fail this
                // test and are ignored.
                return ws == webSocket;
            }

            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (!current(ws)) return;
                status = 1;
                reconnectCount = 0;
                if (listener != null) listener.onOpen(response);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (current(ws) && listener != null) listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                if (current(ws) && listener != null) listener.onMessage(bytes);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the server's close frame so the handshake completes and onClosed
                // follows.
                ws.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (!current(ws)) return;
                status = -1;
                // Clearing the socket and setting status -1 is what lets connect open a new one.
                webSocket = null;
                if (listener != null) listener.onClosed(code, reason);
                tryReconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (!current(ws)) return;
                status = -1;
                webSocket = null;
                if (listener != null) listener.onFailure(t, response);
                tryReconnect();
            }
        }

        public static class Builder {
            private final Context context;
            private String wsUrl;
            private boolean needReconnect = true;
            /**
             * Defaults: reconnecting on, first wait 10 s, waits that do not grow.
             */
            private int reconnectInterval = 10000;
            private double reconnectMultiplier = 1.0;
            private OkHttpClient client;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder wsUrl(String wsUrl) {
                this.wsUrl = wsUrl;
                return this;
            }

            public Builder needReconnect(boolean needReconnect) {
                this.needReconnect = needReconnect;
                return this;
            }

            public Builder reconnectInterval(int millis) {
                this.reconnectInterval = millis;
                return this;
            }

            public Builder reconnectMultiplier(double multiplier) {
                this.reconnectMultiplier = multiplier;
                return this;
            }

            public Builder client(OkHttpClient client) {
                this.client = client;
                return this;
            }

            public WsConnection build() {
                return new WsConnection(this);
            }
        }
    }
}
