package org.webrtc;

/**
 * Stand-in for WebRTC's media constraints (see PeerConnection); a data-only link has none.
 */
public class MediaConstraints {
}
