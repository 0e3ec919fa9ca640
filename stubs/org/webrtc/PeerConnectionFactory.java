// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

import android.content.Context;

/**
 * Stand-in for the WebRTC factory: the Android WebRTC package's native code cannot run here, so
 * it makes the loopback peer connections of this stand-in (see PeerConnection).
 */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
