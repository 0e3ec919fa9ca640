/*
 * Provides the engine tests with an HLS origin on loopback, a listener that totals what the engine
 * reports, a wait that keeps Robolectric's main looper running, and a plain GET helper. Tests add
 * segments to Origin and read its hit counts to tell origin fetches from cached or peer ones.
 * Recorder is passed to the engine as its statistics listener. Origin's counters and Recorder's
 * fields are written on other threads and read by waitFor's polling, so they are concurrent types
 * or volatile.
 */
package com.galvilor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.p2p.P2pStatisticsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

/** An HLS origin on loopback, a recording statistics listener and waits that run the main looper. */
final class EngineTestSupport {

    private EngineTestSupport() {
    }

    /** Serves a master playlist, a live media playlist and its segments; counts requests per path. */
    static final class Origin extends NanoHTTPD {
        final Map<String, byte[]> segments = new ConcurrentHashMap<>();
        final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        final List<String> listed = new CopyOnWriteArrayList<>();
        private final Random random = new Random(7);
        /** While set, the media playlist's reply waits for it, as a slow origin's does. */
        volatile CountDownLatch hold;

        Origin() throws IOException {
            // Port 0 takes a free ephemeral port; url() reads the real one back.
            super("127.0.0.1", 0);
            // The second argument runs NanoHTTPD's threads as daemons, so they do not keep the JVM
            // alive.
            start(SOCKET_READ_TIMEOUT, true);
        }

        String url(String path) {
            return "http://127.0.0.1:" + getListeningPort() + path;
        }

        /** Lists a segment; with a size it is served, without one it answers 404. */
        void addSegment(String name, int size) {
            // Listed even with size 0, so the playlist names a segment that then answers 404.
            listed.add(name);
            if (size > 0) {
                byte[] data = new byte[size];
                random.nextBytes(data);
                // The query is stripped from the key: "seg101.ts?token=t1" is listed with its
                // query but stored under /live/seg101.ts, the URI that serve looks up.
                segments.put("/live/" + name.split("\\?")[0], data);
            }
        }

        /** GETs of a path, not counting ranged ones (the proxy's one range probe). */
        int hits(String path) {
            AtomicInteger n = hits.get(path);
            return n == null ? 0 : n.get();
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            // A request with a range header is counted under "range " + uri, which keeps it out of
            // hits(uri).
            String key = session.getHeaders().containsKey("range") ? "range " + uri : uri;
            // Counted before any hold, so a test can see a playlist request that is still blocked.
            hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            if (uri.equals("/live/master.m3u8")) {
                // The variant line is relative, so clients resolve it to /live/index.m3u8.
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f\"\nindex.m3u8\n");
            }
            if (uri.equals("/live/index.m3u8")) {
                // Read once into a local, so a test changing hold mid-request does not affect this
                // reply.
                CountDownLatch h = hold;
                if (h != null) {
                    try {
                        h.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still serves the playlist.
                        Thread.currentThread().interrupt();
                    }
                }
                // Media sequence 100 numbers the first listed segment 100; with no end tag the
                // playlist reads as live, and each reply lists every segment added so far.
                StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n");
                for (String name : listed) sb.append("#EXTINF:4.0,\n").append(name).append('\n');
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", sb.toString());
            }
            byte[] data = segments.get(uri);
            if (data == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            }
            return newFixedLengthResponse(Response.Status.OK, "video/mp2t", new java.io.ByteArrayInputStream(data), data.length);
        }
    }

    /** Records what the engine tells the app. */
    static final class Recorder implements P2pStatisticsListener {
        volatile Boolean serverConnected;
        volatile List<String> peers = List.of();
        final AtomicLong http = new AtomicLong();
        final AtomicLong p2pDown = new AtomicLong();
        final AtomicLong p2pUp = new AtomicLong();

        @Override
        public void onPeers(List<String> list) {
            // Keeps an immutable copy, so later changes to the list passed in do not show here.
            peers = List.copyOf(list);
        }

        @Override
        public void onP2pUploaded(long bytes) {
            p2pUp.addAndGet(bytes);
        }

        @Override
        public void onP2pDownloaded(long bytes, int speed) {
            p2pDown.addAndGet(bytes);
        }

        @Override
        public void onHttpDownloaded(long bytes) {
            http.addAndGet(bytes);
        }

        @Override
        public void onServerConnected(boolean connected) {
            serverConnected = connected;
        }
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Robolectric does not run main-looper tasks by itself here; idling each turn lets
            // callbacks posted there fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success, so work posted by whatever met the condition also runs
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A GET as the player makes it. */
    static Reply get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(20000);
        int code = c.getResponseCode();
        // Codes from 400 up read the error stream, which may be null; the body is then empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
        }
        c.disconnect();
        return new Reply(code, out.toByteArray());
    }

    /** The segment URLs of a media playlist. */
    static List<String> segmentUrls(String playlist) {
        List<String> urls = new CopyOnWriteArrayList<>();
        for (String line : playlist.split("\n")) {
            // Keeps every non-blank line not starting with #, so on a master playlist it yields
            // the variant URIs.
            if (!line.isEmpty() && !line.startsWith("#")) urls.add(line);
        }
        return urls;
    }
}
