/*
 * Serves the player over a local HTTP server and maps each request to the origin.
 * LocalServer.serve turns a request into a key made of its path and query, and HlsProxy.serve
 * looks that key up in the segments map. A hit goes out through the scheduler; a miss is fetched
 * from the origin by fetch. When fetch finds a playlist, rewritePlaylist rewrites its URIs and
 * fills the segments map, so later segment requests find their entries. The map,
 * masterPlaylistUrl, sharedPlaylistKey and hevc are shared by the server's requests, and
 * restartP2p clears all four together.
 */
package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.HlsSegmentIdGenerator;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.httpd.protocols.http.NanoHTTPD;
import org.httpd.protocols.http.response.Status;

/**
 * The HLS proxy. Its local server keeps the source's paths, so a request maps back to the
 * origin. Playlists (master and media) are served with their URIs on the origin pointing back at
 * the proxy. The shared media playlist (the master's first variant, or the stream itself) names
 * its segments with the app's HlsSegmentIdGenerator and, the first time, starts the tracker. Its
 * segments are served through the scheduler (peers or HTTP), and their durations go to
 * HlsPredictor once delivered. Anything else, other renditions' segments too, is passed through.
 */
public class HlsProxy extends AbsProxy {

    /**
     * Every rewritten playlist is sent with this type, whatever Content-Type the origin gave it.
     */
    private static final String PLAYLIST_TYPE = "application/vnd.apple.mpegurl";

    /**
     * Keyed by the same local key that serve receives: the decoded path plus the raw query.
     * rewritePlaylist adds and overwrites entries on each refresh of the shared playlist, and only
     * restartP2p removes them.
     */
    private final Map<String, SegmentEntry> segments = new ConcurrentHashMap<>();
    /**
     * While this is null, segmentId falls back to the segment URL without its query.
     */
    private volatile HlsSegmentIdGenerator segmentIdGenerator;
    /**
     * The URL of the last master playlist seen, handed to the id generator; it stays null for a
     * stream opened straight at a media playlist.
     */
    private volatile String masterPlaylistUrl;
    /** The local key of the one media playlist whose segments the scheduler shares. */
    private volatile String sharedPlaylistKey;
    /**
     * Set only from a master playlist, when it names an hvc1 or hev1 codec, and passed to
     * initTrackerClient.
     */
    private volatile boolean hevc;

    /**
     * What one URI line of the shared playlist resolved to: its absolute URL, media sequence
     * number, segment id and the #EXTINF duration in force for it.
     */
    private static final class SegmentEntry {
        final String url;
        final long sn;
        final String segId;
        final float duration;

        SegmentEntry(String url, long sn, String segId, float duration) {
            this.url = url;
            this.sn = sn;
            this.segId = segId;
            this.duration = duration;
        }
    }

    /**
     * A port of -1 means no server yet; startLocalServer replaces it with the real port.
     */
    public HlsProxy(String token, P2pConfig config, int currentPort) {
        super(token, config, currentPort);
    }

    void setSegmentIdGenerator(HlsSegmentIdGenerator generator) {
        segmentIdGenerator = generator;
    }

    @Override
    Map<String, String> getStreamHttpHeaders() {
        return config.getHttpHeadersForHls();
    }

    /**
     * Viewers of the same video at the same signaling server and version, with the same token,
     * get the same channel id.
     */
    @Override
    String getChannelId(String urlStr, String wsSignalerAddr, String version, String videoId, String token) {
        String key = version + "|" + wsSignalerAddr + "|" + token + "|" + (videoId != null ? videoId : urlStr);
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A JVM without MD5 yields no channel id.
            return null;
        }
    }

    @Override
    public String getMediaType() {
        return "hls";
    }

    @Override
    public int startLocalServer(Context context) {
        // A second call leaves the running server alone and returns its port.
        if (isServerRunning) return currentPort;
        try {
            // A negative configured port becomes 0, which asks the system for any free port.
            LocalServer server = new LocalServer(Math.max(config.getLocalPortHls(), 0));
            // The true flag makes the server threads daemons, so they do not hold the process
            // open.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            localServer = server;
            // Read back from the server because a requested port of 0 only gets its number once
            // the server is bound.
            currentPort = server.getListeningPort();
            isServerRunning = true;
            Logger.i("hls proxy listening on " + currentPort);
        } catch (IOException e) {
            Logger.e("hls proxy failed to start: " + e.getMessage());
            // -1 is the negative failure value that the Proxy contract asks for.
            currentPort = -1;
        }
        return currentPort;
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        // Clearing sharedPlaylistKey lets the next stream's first media playlist, or the first
        // variant of its master, become the shared one. Old segment keys would otherwise still
        // answer the new stream's paths.
        segments.clear();
        masterPlaylistUrl = null;
        sharedPlaylistKey = null;
        hevc = false;
        return super.restartP2p(context, url);
    }

    /**
     * Decodes percent escapes. A malformed escape throws IllegalArgumentException, and the path is
     * then kept as given.
     */
    private static String decode(String path) {
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }

    /** The local path and query a URL on the origin is served under, or null for other hosts. */
    private String localKey(URL url) {
        if (originalLocation == null || !url.getProtocol().equals(originalLocation.getProtocol())
                || !url.getHost().equalsIgnoreCase(originalLocation.getHost())
                || url.getPort() != originalLocation.getPort()) {
            return null;
        }
        return decode(url.getPath()) + (url.getQuery() == null ? "" : "?" + url.getQuery());
    }

    /**
     * Keeps the encoded path and the raw query, so a URL such as "/a%20b/x.ts?t=1" arrives at
     * LocalServer under the same key that localKey gave it.
     */
    private String toProxyUrl(URL url) {
        return String.format(Locale.ENGLISH, "http://%s:%d%s", LOCAL_IP, currentPort, url.getPath())
                + (url.getQuery() == null ? "" : "?" + url.getQuery());
    }

    /**
     * A recorded segment goes through serveSegment. Any other key is fetched by appending it to
     * originalLocation's string. Any IOException turns into a 502 with an empty body and no URL.
     */
    ResponseData serve(String key, Map<String, String> requestHeaders) {
        try {
            SegmentEntry entry = segments.get(key);
            if (entry != null) {
                return serveSegment(entry, requestHeaders);
            }
            return fetch(originalLocation.toString() + key, requestHeaders);
        } catch (IOException e) {
            Logger.w("proxy request %s failed: %s", key, e.getMessage());
            return new ResponseData(null, Status.BAD_GATEWAY, "text/plain", new byte[0]);
        }
    }

    /**
     * Only the configured HLS stream headers and the player's Range header reach the origin or the
     * scheduler. Range is read under its lower-case name.
     */
    private Map<String, String> originHeaders(Map<String, String> requestHeaders) {
        Map<String, String> headers = new HashMap<>();
        if (getStreamHttpHeaders() != null) headers.putAll(getStreamHttpHeaders());
        String range = requestHeaders.get("range");
        if (range != null) headers.put("Range", range);
        return headers;
    }

    private ResponseData fetch(String url, Map<String, String> requestHeaders) throws IOException {
        // Read before the network call, so that rewritePlaylist can tell whether P2P was stopped
        // while this request was in flight.
        int stopsAtStart = stops;
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : originHeaders(requestHeaders).entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The whole body is read into memory, and the response is closed when the block ends.
        try (Response response = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            byte[] data = body == null ? new byte[0] : body.bytes();
            String contentType = response.header("Content-Type", "application/octet-stream");
            // The URL of the last request after any redirects; relative playlist URIs are resolved
            // against it.
            String responseUrl = response.request().url().toString();
            if (!response.isSuccessful()) {
                // A non-2xx answer is passed through with its status mapped, its body unchanged
                // and no playlist rewriting.
                return new ResponseData(responseUrl, Status.fromOrigin(response.code()), contentType, data);
            }
            // Only the first 16 bytes, trimmed, decide whether the body is a playlist; the
            // Content-Type is not consulted.
            String text = new String(data, 0, Math.min(data.length, 16), StandardCharsets.UTF_8);
            if (text.trim().startsWith("#EXTM3U")) {
                String playlist = rewritePlaylist(new String(data, StandardCharsets.UTF_8), new URL(responseUrl), stopsAtStart);
                return new ResponseData(responseUrl, Status.OK, PLAYLIST_TYPE, playlist.getBytes(StandardCharsets.UTF_8));
            }
            return new ResponseData(responseUrl, Status.OK, contentType, data);
        }
    }

    /**
     * With no tracker or no scheduler yet, the segment is plain HTTP, and its duration counts only
     * on a 200. With a scheduler, a null segment or a null buffer becomes a 502.
     */
    private ResponseData serveSegment(SegmentEntry entry, Map<String, String> requestHeaders) throws IOException {
        // The tracker is read once, so the null check and its use see the same object.
        TrackerClient t = tracker;
        P2pScheduler scheduler = t == null ? null : t.getScheduler();
        if (scheduler == null) {
            ResponseData data = fetch(entry.url, requestHeaders);
            if (data.status == Status.OK) HlsPredictor.getInstance().addDuration(entry.duration);
            return data;
        }
        SegmentBase segment = scheduler.loadSegment(new HlsSegment(entry.url, entry.sn, entry.segId), originHeaders(requestHeaders));
        if (segment == null || segment.getBuffer() == null) {
            Logger.w("segment " + entry.sn + " unavailable");
            return new ResponseData(entry.url, Status.BAD_GATEWAY, "text/plain", new byte[0]);
        }
        HlsPredictor.getInstance().addDuration(entry.duration);
        // Falls back to HlsSegment's default when the scheduler gave no type.
        String contentType = segment.getContentType() != null ? segment.getContentType() : HlsSegment.getDefaultContentType();
        return new ResponseData(entry.url, Status.OK, contentType, segment.getBuffer());
    }

    private String segmentId(String segmentUrl, long sn, String playlistUrl) {
        HlsSegmentIdGenerator generator = segmentIdGenerator;
        if (generator != null) {
            return generator.onSegmentId(segmentUrl, sn, playlistUrl, masterPlaylistUrl);
        }
        int q = segmentUrl.indexOf('?');
        return q < 0 ? segmentUrl : segmentUrl.substring(0, q);
    }

    /**
     * Points the playlist's URIs on the origin at the proxy. For the shared media playlist, records
     * its segments (media sequence, #EXTINF duration, id) and starts the tracker, unless P2P was
     * stopped while the playlist was fetched (stopsAtStart is no longer stops). Segment ids are
     * per sequence number, so the other renditions' segments (alternate audio, subtitles) are not
     * recorded and pass through as plain HTTP.
     */
    private String rewritePlaylist(String text, URL playlistUrl, int stopsAtStart) throws IOException {
        // A playlist counts as a master if it has any #EXT-X-STREAM-INF, and only a master updates
        // hevc.
        boolean master = text.contains("#EXT-X-STREAM-INF");
        if (master) {
            masterPlaylistUrl = playlistUrl.toString();
            hevc = text.contains("hvc1") || text.contains("hev1");
        }
        // When no master came first, the first media playlist fetched becomes the shared one.
        if (!master && sharedPlaylistKey == null) sharedPlaylistKey = localKey(playlistUrl);
        // A media playlist off the origin has a null key. If sharedPlaylistKey is still null, null
        // equals null and it counts as shared; its segments get ids and move sn, but key null
        // keeps them out of the map.
        boolean shared = !master && Objects.equals(localKey(playlistUrl), sharedPlaylistKey);
        boolean endList = text.contains("#EXT-X-ENDLIST");
        // Without #EXT-X-MEDIA-SEQUENCE the numbering starts at 0.
        long sn = 0;
        float duration = 0;
        long firstSn = -1;
        long lastSn = -1;
        String firstSegment = null;
        StringBuilder out = new StringBuilder();
        // Accepts LF or CRLF line ends; the output always uses LF.
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sn = Long.parseLong(t.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
            } else if (t.startsWith("#EXTINF:")) {
                String value = t.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                // "#EXTINF:6.006,Title" gives 6.006. The value carries over to later URI lines
                // until the next #EXTINF.
                duration = Float.parseFloat((comma < 0 ? value : value.substring(0, comma)).trim());
            } else if (!t.isEmpty() && !t.startsWith("#")) {
                URL url = new URL(playlistUrl, t);
                String key = localKey(url);
                // In a master, the first variant URI picks the shared playlist, once.
                if (master && sharedPlaylistKey == null) sharedPlaylistKey = key;
                if (shared) {
                    String segId = segmentId(url.toString(), sn, playlistUrl.toString());
                    if (key != null) segments.put(key, new SegmentEntry(url.toString(), sn, segId, duration));
                    if (firstSn < 0) {
                        firstSn = sn;
                        firstSegment = url.toString();
                    }
                    // With media sequence 100 and three segments, they get 100, 101 and 102, so
                    // firstSn is 100 and lastSn is 102.
                    lastSn = sn++;
                }
                // URIs off the origin are written as absolute URLs, so the player fetches them
                // directly.
                line = key != null ? toProxyUrl(url) : url.toString();
            }
            out.append(line).append('\n');
        }
        // Runs on every refresh of the shared playlist that lists at least one segment; other
        // playlists never touch the tracker.
        if (shared && lastSn >= 0) {
            // A playlist without #EXT-X-ENDLIST is live; only a finished one sets the start and
            // end sequence numbers.
            TrackerClient.setLive(!endList);
            if (endList) {
                TrackerClient.setStartSN(firstSn);
                TrackerClient.setEndSN(lastSn);
            }
            // The flag keeps the range probe to a single call, on the first segment, until
            // rangeTested is cleared.
            if (!rangeTested) {
                rangeTested = true;
                performRangeRequest(firstSegment);
            }
            initTrackerClient(true, hevc, stopsAtStart);
        }
        return out.toString();
    }

    private class LocalServer extends NanoHTTPD {

        LocalServer(int port) {
            // Binds only to LOCAL_IP.
            super(LOCAL_IP, port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // NanoHTTPD 2.3.1 keeps the previous request's query string on a kept-alive
            // connection when the next request has none; its parameters are reset per request.
            String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
            // Builds the key in the same form as localKey, with "?" and the query only when the
            // query is non-empty.
            String key = session.getUri() + (query == null || query.isEmpty() ? "" : "?" + query);
            ResponseData data = HlsProxy.this.serve(key, session.getHeaders());
            // The whole body is already in memory, so it is sent with a fixed length.
            return newFixedLengthResponse(data.status, data.contentType, new ByteArrayInputStream(data.data), data.data.length);
        }
    }
}
