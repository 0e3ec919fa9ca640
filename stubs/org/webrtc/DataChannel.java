// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for a WebRTC data channel, carried by its PeerConnection over a loopback socket.
 * Sends are written at once, so nothing stays buffered.
 */
public class DataChannel {

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection pc;
    private final String label;
    private volatile State state;
    private volatile Observer observer;

    DataChannel(PeerConnection pc, String label, State state) {
        this.pc = pc;
        this.label = label;
        this.state = state;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public long bufferedAmount() {
        return 0;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN && pc.sendFrame(buffer);
    }

    public void close() {
        if (state == State.CLOSED) return;
        pc.close();
    }

    public void dispose() {
        observer = null;
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    void deliver(Buffer buffer) {
        Observer o = observer;
        if (o != null) o.onMessage(buffer);
    }
}
