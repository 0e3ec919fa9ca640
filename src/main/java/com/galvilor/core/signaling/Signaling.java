/*
 * A contract for a peer-to-peer signaling channel: lifecycle control, status queries, and sending
 * signal or reject messages addressed by peer id.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;

public interface Signaling {

    void setListener(SignalListener listener);

    void destroy();

    void connect();

    void reconnect();

    void close();

    boolean isClosed();

    boolean isClosing();

    boolean isOpen();

    void sendSignal(String toPeerId, JSONObject data);

    void sendReject(String toPeerId, String reason, boolean fatal);
}
