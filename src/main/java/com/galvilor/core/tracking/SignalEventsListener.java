/*
 * Passes signaling events to the tracker client: open marks it connected and sends a notice, close
 * sends a notice, and each message is relayed to the client.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.signaling.SignalListener;

class SignalEventsListener implements SignalListener {

    final TrackerClient client;

    SignalEventsListener(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        client.connected = true;
        if (null != client.p2pListener) TrackerClient.handler.post(new ServerConnectNotifier(this));
        // Pending peers are connected only once signaling has opened.
        client.connectPendingPeers();
    }

    @Override
    public void onClose() {
        if (null != client.p2pListener) TrackerClient.handler.post(new ServerCloseNotifier(this));

    }

    @Override
    public void onMessage(JSONObject msg) {
        client.handleRelayMessage(msg);
    }
}
