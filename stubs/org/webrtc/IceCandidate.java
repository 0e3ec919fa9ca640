// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

/**
 * Stand-in for a WebRTC ICE candidate (see PeerConnection).
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
