// Stand-in for the org.webrtc members that RtcPeer and DataChannel call: Android WebRTC's native code
// cannot run on this host, so the data channel between peers is carried over a loopback TCP socket.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for a WebRTC peer connection. The Android WebRTC package's native code cannot run on
 * this host, so this carries the one data channel between two peers over a loopback TCP socket,
 * and contacts no STUN or TURN server (ICE servers are ignored).
 *
 * Setting the local offer gathers one host candidate: a socket listening on 127.0.0.1. The
 * answering side, once it has its answer and that candidate, connects and greets with the
 * offer's ice-ufrag, which the offerer checks. Frames on the socket are a type byte (0 channel
 * open with its label, 1 text, 2 binary), a length and the payload. Operations and their
 * callbacks run in order on one signalling thread per connection; messages arrive on a reader
 * thread.
 */
public class PeerConnection {

    /**
     * Only three states, unlike the Android WebRTC enum, which also has NEW, CHECKING, COMPLETED
     * and CLOSED; this stub never reports those.
     */
    public enum IceConnectionState { CONNECTED, FAILED, DISCONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * The Android WebRTC Observer also declares other callbacks, such as signalling changes,
     * removed candidates and added streams; this stub's interface has only these four.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceGatheringChange(IceGatheringState state);

        void onIceConnectionChange(IceConnectionState state);

        void onDataChannel(DataChannel dataChannel);
    }

    public static class IceServer {
        /**
         * The URL is ignored and the built server carries nothing, unlike WebRTC, whose IceServer
         * keeps its URLs.
         */
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final byte OPEN = 0, TEXT = 1, BINARY = 2;

    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<String> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private DataChannel channel;
    private ServerSocket server;
    private volatile Socket socket;
    private DataOutputStream out;
    private boolean connecting;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The Init argument is ignored, so ordering, retransmit limits, negotiated ids and the like
     * have no effect, unlike WebRTC. The channel always runs over one ordered TCP stream.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(this, label, DataChannel.State.CONNECTING);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gather();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            remoteDescription = sdp;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("a=candidate:")) remoteCandidates.add(line.substring(2));
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> {
            remoteCandidates.add(candidate.sdp);
            connectIfReady();
        });
        // This always returns true, unlike WebRTC, which returns false when a candidate cannot be
        // added, for example before a remote description is set. Here the candidate is only queued
        // on the signalling thread.
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void close() {
        if (closed) return;
        closed = true;
        closeQuietly(server);
        closeQuietly(socket);
        if (channel != null) channel.setState(DataChannel.State.CLOSED);
        signalingThread.shutdown();
    }

    public void dispose() {
        close();
    }

    private String sdp() {
        return "v=0\r\no=- " + ufrag + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 TCP webrtc-datachannel\r\na=ice-ufrag:" + ufrag + "\r\na=mid:0\r\n";
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException closedMeanwhile) {
            // closed: nothing more happens on this connection
        }
    }

    private boolean isOfferer() {
        return localDescription != null && localDescription.type == SessionDescription.Type.OFFER;
    }

    /** The offerer's host candidate: a socket listening on loopback. */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        if (isOfferer() && server == null && !closed) {
            try {
                server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
            String candidate = "candidate:1 1 tcp 2122260223 127.0.0.1 " + server.getLocalPort() + " typ host tcptype passive";
            localDescription = new SessionDescription(localDescription.type, localDescription.description + "a=" + candidate + "\r\n");
            observer.onIceCandidate(new IceCandidate("0", 0, candidate));
            startThread("webrtc-accept", this::accept);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void accept() {
        try {
            while (!closed) {
                Socket s = server.accept();
                DataInputStream in = new DataInputStream(s.getInputStream());
                if (in.readByte() == OPEN && ufrag.equals(new String(readPayload(in), StandardCharsets.UTF_8))) {
                    closeQuietly(server);
                    post(() -> onConnected(s));
                    return;
                }
                closeQuietly(s);
            }
        } catch (IOException e) {
            if (!closed) post(() -> observer.onIceConnectionChange(IceConnectionState.FAILED));
        }
    }

    /** The answerer connects once its answer is set and the offerer's candidate is known. */
    private void connectIfReady() {
        if (isOfferer() || localDescription == null || remoteDescription == null || connecting || closed) return;
        for (String candidate : remoteCandidates) {
            String[] parts = candidate.split(" ");
            if (parts.length < 6 || !"127.0.0.1".equals(parts[4])) continue;
            connecting = true;
            String remoteUfrag = remoteDescription.description.split("a=ice-ufrag:")[1].split("\r\n")[0];
            int port = Integer.parseInt(parts[5]);
            startThread("webrtc-connect", () -> {
                try {
                    Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                    DataOutputStream o = new DataOutputStream(s.getOutputStream());
                    writeFrame(o, OPEN, remoteUfrag.getBytes(StandardCharsets.UTF_8));
                    post(() -> onConnected(s));
                } catch (IOException e) {
                    post(() -> observer.onIceConnectionChange(IceConnectionState.FAILED));
                }
            });
            return;
        }
    }

    private void onConnected(Socket s) {
        if (closed) {
            closeQuietly(s);
            return;
        }
        try {
            socket = s;
            s.setTcpNoDelay(true);
            out = new DataOutputStream(s.getOutputStream());
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            if (channel != null) {
                writeFrame(out, OPEN, channel.label().getBytes(StandardCharsets.UTF_8));
                channel.setState(DataChannel.State.OPEN);
            }
            InputStream in = s.getInputStream();
            startThread("webrtc-reader", () -> read(new DataInputStream(in)));
        } catch (IOException e) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte type = in.readByte();
                byte[] payload = readPayload(in);
                if (type == OPEN) {
                    channel = new DataChannel(this, new String(payload, StandardCharsets.UTF_8), DataChannel.State.OPEN);
                    observer.onDataChannel(channel);
                } else if (channel != null) {
                    ByteBuffer data = ByteBuffer.allocateDirect(payload.length);
                    data.put(payload).flip();
                    channel.deliver(new DataChannel.Buffer(data, type == BINARY));
                }
            }
        } catch (IOException e) {
            if (closed) return;
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            close();
        }
    }

    boolean sendFrame(DataChannel.Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        DataOutputStream o = out;
        if (o == null || closed) return false;
        try {
            writeFrame(o, buffer.binary ? BINARY : TEXT, bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeFrame(DataOutputStream o, byte type, byte[] payload) throws IOException {
        synchronized (o) {
            o.writeByte(type);
            o.writeInt(payload.length);
            o.write(payload);
            o.flush();
        }
    }

    private static byte[] readPayload(DataInputStream in) throws IOException {
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    private static void startThread(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
