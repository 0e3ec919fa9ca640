// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

import java.util.Locale;

/**
 * Stand-in for a WebRTC session description (see PeerConnection).
 */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
