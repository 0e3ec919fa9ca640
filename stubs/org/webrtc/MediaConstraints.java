// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

/**
 * Stand-in for WebRTC's media constraints (see PeerConnection); a data-only link has none.
 */
public class MediaConstraints {
}
