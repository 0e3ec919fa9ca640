/*
 * Wraps a native peer connection so the owning channel deals only in JSON signals, byte buffers
 * and open, close, disconnect and fail events. Negotiation is driven by callbacks: the constructor
 * or signal starts an SDP step, the observer classes chain the next one, and each instance sends
 * at most one description. Two volatile flags carry the link state: connected goes true once, when
 * the data channel opens, and closed, set by close, silences later close, disconnect and fail
 * reports.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The WebRTC link under a DataChannel: one peer connection with one data channel. The initiator
 * creates the data channel and the offer; the other side answers when the offer is signalled to
 * it. Signals go out through onSignal as {"type","sdp"} or {"candidate":{...}}: with trickle ICE
 * each candidate is sent as found, otherwise the description is sent once gathering completes.
 * Received buffers are copied to heap arrays; text frames arrive parsed as JSON.
 */
public class RtcPeer implements PeerConnection.Observer, org.webrtc.DataChannel.Observer {

    /**
     * Created on first use under the class lock and then shared by every instance; initialization
     * takes the application context from TrackerClient.
     */
    private static PeerConnectionFactory factory;

    private final String channelId;
    private final PeerChannelListener listener;
    private final boolean trickle;
    private final PeerConnection pc;
    private volatile org.webrtc.DataChannel channel;
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * Guarded by this object's lock in sendDescription; it keeps a second description from going
     * out.
     */
    private boolean descriptionSent;

    public RtcPeer(String channelId, boolean isInitiator, PeerChannelListener listener, boolean trickle, PeerConnection.RTCConfiguration rtcConfig) {
        this.channelId = channelId;
        this.listener = listener;
        this.trickle = trickle;
        pc = getFactory().createPeerConnection(rtcConfig, this);
        // Only the initiator creates the data channel and the offer; the answering side gets its
        // channel later through onDataChannel.
        if (isInitiator) {
            channel = pc.createDataChannel(channelId, new org.webrtc.DataChannel.Init());
            channel.registerObserver(this);
            pc.createOffer(new LocalSdpObserver(), new MediaConstraints());
        }
    }

    private static synchronized PeerConnectionFactory getFactory() {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(TrackerClient.getContext()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Applies a remote description or candidate.
     */
    public void signal(JSONObject data) {
        // A description is checked before a candidate, and a message with neither key is ignored.
        // The candidate fields are read under the same names onIceCandidate writes them.
        if (data.containsKey("sdp")) {
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(data.getString("type")), data.getString("sdp"));
            pc.setRemoteDescription(new RemoteSdpObserver(sdp.type), sdp);
        } else if (data.containsKey("candidate")) {
            JSONObject c = data.getJSONObject("candidate");
            pc.addIceCandidate(new IceCandidate(c.getString("sdpMid"), c.getIntValue("sdpMLineIndex"), c.getString("candidate")));
        }
    }

    /**
     * Sends position to limit of the buffer as one binary message.
     */
    public boolean sendBinary(ByteBuffer data) {
        org.webrtc.DataChannel dc = channel;
        // Returns false without sending until the channel has opened, or after it has closed; the
        // true flag marks the frame as binary.
        return connected && dc != null && dc.send(new org.webrtc.DataChannel.Buffer(data, true));
    }

    public boolean sendJSON(JSONObject json) {
        org.webrtc.DataChannel dc = channel;
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        // Sent as a UTF-8 text frame (binary flag false), which the remote onMessage parses back
        // into JSON.
        return connected && dc != null && dc.send(new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(bytes), false));
    }

    public long getBufferedAmount() {
        org.webrtc.DataChannel dc = channel;
        return dc == null ? 0 : dc.bufferedAmount();
    }

    public void close() {
        // closed is set first so the state and ICE callbacks triggered by closing see it and do
        // not report to the listener.
        closed = true;
        connected = false;
        org.webrtc.DataChannel dc = channel;
        if (dc != null) dc.close();
        pc.close();
    }

    public void destroy() {
        // close comes first so no listener event fires while the native objects are unregistered
        // and disposed.
        close();
        org.webrtc.DataChannel dc = channel;
        if (dc != null) {
            dc.unregisterObserver();
            dc.dispose();
        }
        pc.dispose();
    }

    private synchronized void sendDescription(SessionDescription sdp) {
        // A null description, one not set yet, is skipped without marking anything as sent.
        if (descriptionSent || sdp == null) return;
        descriptionSent = true;
        JSONObject data = new JSONObject();
        data.put("type", sdp.type.canonicalForm());
        data.put("sdp", sdp.description);
        listener.onSignal(data);
    }

    private void onOpen() {
        // Both onDataChannel and onStateChange can reach here; the check under the lock lets only
        // the first report an open, and none after close. The listener is called outside the lock.
        synchronized (this) {
            if (connected || closed) return;
            connected = true;
        }
        listener.peerChannelDidOpen(channelId);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Without trickle, candidates are not sent one by one; the description goes out once
        // gathering completes.
        if (!trickle) return;
        JSONObject c = new JSONObject();
        c.put("candidate", candidate.sdp);
        c.put("sdpMid", candidate.sdpMid);
        c.put("sdpMLineIndex", candidate.sdpMLineIndex);
        JSONObject data = new JSONObject();
        data.put("candidate", c);
        listener.onSignal(data);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        // The local description is read only at COMPLETE, so it goes out after gathering has
        // finished; with trickle it was already sent from onSetSuccess.
        if (!trickle && state == PeerConnection.IceGatheringState.COMPLETE) {
            sendDescription(pc.getLocalDescription());
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (closed) return;
        // Only DISCONNECTED and FAILED are reported; every other ICE state is ignored.
        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            listener.peerChannelDidDisconnect(channelId);
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            listener.peerChannelDidFail(channelId);
        }
    }

    @Override
    public void onDataChannel(org.webrtc.DataChannel dc) {
        channel = dc;
        dc.registerObserver(this);
        // A channel that is already open when it arrives is reported here, since the OPEN check in
        // onStateChange would otherwise wait for a state change.
        if (dc.state() == org.webrtc.DataChannel.State.OPEN) onOpen();
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        org.webrtc.DataChannel dc = channel;
        if (dc == null) return;
        org.webrtc.DataChannel.State state = dc.state();
        if (state == org.webrtc.DataChannel.State.OPEN) {
            onOpen();
        } else if (state == org.webrtc.DataChannel.State.CLOSED) {
            // A close clears connected so sends start returning false; the listener hears of it
            // only if close was not called on this side.
            connected = false;
            if (!closed) listener.peerChannelDidClose(channelId);
        }
    }

    @Override
    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
        // Copies the remaining bytes into a heap array of exactly that size, so listeners never
        // hold the native buffer.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (buffer.binary) {
            listener.didReceiveBinaryMessage(ByteBuffer.wrap(bytes));
            return;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.w("bad text message on " + channelId);
            return;
        }
        // Text that fails to parse, or parses to null, is dropped without reaching the listener.
        if (json != null) listener.didReceiveJSONMessage(json);
    }

    private void fail(String error) {
        Logger.e("rtc peer %s: %s", channelId, error);
        if (!closed) listener.peerChannelDidFail(channelId);
    }

    /** Sets the created offer or answer as the local description; with trickle it goes out now. */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // This same observer is passed to setLocalDescription, so its onSetSuccess runs once
            // the local description is in place.
            pc.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            if (trickle) sendDescription(pc.getLocalDescription());
        }

        @Override
        public void onCreateFailure(String error) {
            fail(error);
        }

        @Override
        public void onSetFailure(String error) {
            fail(error);
        }
    }

    /** Answers a remote offer once it is set. */
    private class RemoteSdpObserver implements SdpObserver {
        private final SessionDescription.Type type;

        RemoteSdpObserver(SessionDescription.Type type) {
            this.type = type;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            // Only a remote offer needs an answer; setting a remote answer ends negotiation with
            // nothing more to send.
            if (type == SessionDescription.Type.OFFER) {
                pc.createAnswer(new LocalSdpObserver(), new MediaConstraints());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            fail(error);
        }

        @Override
        public void onSetFailure(String error) {
            fail(error);
        }
    }
}
