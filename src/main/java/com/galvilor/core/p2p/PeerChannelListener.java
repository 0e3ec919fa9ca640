package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * Events of one WebRTC link (RtcPeer). Binary buffers are heap arrays of the exact size.
 */
public interface PeerChannelListener {

    void didReceiveBinaryMessage(ByteBuffer data);

    void didReceiveJSONMessage(JSONObject json);

    /** A local SDP or ICE signal to pass to the remote peer. */
    void onSignal(JSONObject data);

    void peerChannelDidClose(String userId);

    void peerChannelDidDisconnect(String userId);

    void peerChannelDidFail(String userId);

    void peerChannelDidOpen(String userId);
}
