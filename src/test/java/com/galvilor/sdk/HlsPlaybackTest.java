/*
 * Plays HLS through P2pEngine's local proxy as a player would, against the loopback origin, a
 * TrackerServer and IptvStandIn. The tests call parseStreamUrl to get proxy URLs, GET playlists
 * and segments through them, and compare bodies with the origin's. Origin hit counts and the
 * Recorder's byte totals show which fetches reached the origin. Each test builds its own engine,
 * and tearDown stops whatever the test started.
 */
package com.galvilor.sdk;

import static com.galvilor.sdk.EngineTestSupport.get;
import static com.galvilor.sdk.EngineTestSupport.segmentUrls;
import static com.galvilor.sdk.EngineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.brivetor.stub.IptvStandIn;
import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.standin.TrackerServer;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A player's path through the engine: HLS through the local proxy, HTTP only, with the tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HlsPlaybackTest {

    private TrackerServer tracker;
    private EngineTestSupport.Origin origin;
    private P2pEngine engine;
    private IptvStandIn standIn;

    @After
    public void tearDown() {
        if (engine != null) engine.shutdown();
        if (tracker != null) tracker.stop();
        if (origin != null) origin.stop();
        if (standIn != null) standIn.stop();
    }

    @Test
    public void playsLiveHlsThroughProxy() throws Exception {
        tracker = new TrackerServer();
        tracker.setReportInterval(1);
        tracker.start();
        origin = new EngineTestSupport.Origin();
        // seg100 and seg101 are served; seg102 is listed with size 0, so it answers 404 and is the
        // failing case below.
        origin.addSegment("seg100.ts", 150000);
        origin.addSegment("seg101.ts?token=t1", 90000);
        origin.addSegment("seg102.ts", 0);
        P2pConfig config = new P2pConfig.Builder().announce(tracker.getAnnounce())
                .wsSignalerAddr(tracker.getSignalAddr()).build();
        // Its own engine: the process-wide one may have been made by an earlier test's app start.
        engine = new P2pEngine(RuntimeEnvironment.getApplication(), "token", config);

        String other = origin.url("/vod/movie.mp4");
        // A URL that is not a playlist comes back unchanged.
        assertEquals(other, engine.parseStreamUrl(other));
        String proxyMaster = engine.parseStreamUrl(origin.url("/live/master.m3u8"));
        // Ids are the media sequence alone, so the three segments get ids 100, 101 and 102.
        engine.setHlsSegmentIdGenerator((segment, sequence, streamUrl, master) -> String.valueOf(sequence));
        EngineTestSupport.Recorder recorder = new EngineTestSupport.Recorder();
        engine.addP2pStatisticsListener(recorder);
        // The proxy keeps the origin path but moves host and port to loopback.
        assertTrue(proxyMaster, proxyMaster.startsWith("http://127.0.0.1:") && proxyMaster.endsWith("/live/master.m3u8"));

        String variant = segmentUrls(get(proxyMaster).text()).get(0);
        // The variant is also rewritten to the proxy's host and port.
        assertTrue(variant, variant.startsWith(proxyMaster.substring(0, proxyMaster.indexOf("/live/"))));
        List<String> segments = segmentUrls(get(variant).text());
        assertEquals(3, segments.size());
        assertTrue(segments.get(0), segments.get(0).startsWith("http://127.0.0.1:") && segments.get(0).endsWith("/live/seg100.ts"));

        waitFor("server connected", () -> Boolean.TRUE.equals(recorder.serverConnected));
        String channel = tracker.getChannels().iterator().next();
        assertTrue(tracker.getPeers(channel).contains(engine.getPeerId()));

        // Reset so the duration check reflects only the segment fetched next.
        HlsPredictor.getInstance().reset();
        assertArrayEquals(origin.segments.get("/live/seg100.ts"), get(segments.get(0)).body);
        // One served 4.0 s segment should leave more than 2000 ms predicted as available.
        assertTrue(HlsPredictor.getInstance().getAvailableDurationMs() > 2000);
        assertTrue(segments.get(1), segments.get(1).endsWith("/live/seg101.ts?token=t1"));
        assertArrayEquals(origin.segments.get("/live/seg101.ts"), get(segments.get(1)).body);
        assertArrayEquals(origin.segments.get("/live/seg100.ts"), get(segments.get(0)).body);
        // Two GETs of seg100 but one origin hit, so the repeat is served without going back to the
        // origin; ranged probes are counted apart.
        assertEquals(1, origin.hits("/live/seg100.ts"));
        // 150000 + 90000 = 240000 bytes from the two distinct segments; the repeat of seg100 adds
        // nothing.
        waitFor("http bytes", () -> recorder.http.get() == 240000);
        waitFor("stats reported", () -> tracker.getStats(engine.getPeerId())[2] == 240000);
        Thread.sleep(1500);
        // 1.5 s later the tracker's third stat is still 240000, so later reports do not add the
        // same bytes again.
        assertEquals(240000, tracker.getStats(engine.getPeerId())[2]);

        long start = System.currentTimeMillis();
        EngineTestSupport.Reply missing = get(segments.get(2));
        assertTrue("status " + missing.code, missing.code >= 400);
        // The 404 segment must fail within 30 s rather than hang.
        assertTrue(System.currentTimeMillis() - start < 30000);
    }

    /** A playlist still on its way from the origin when P2P stops (the player left) starts no tracker. */
    @Test
    public void startsNoTrackerForPlaylistRequestedBeforeStop() throws Exception {
        tracker = new TrackerServer();
        tracker.start();
        origin = new EngineTestSupport.Origin();
        origin.addSegment("seg100.ts", 1000);
        engine = new P2pEngine(RuntimeEnvironment.getApplication(), "token", new P2pConfig.Builder()
                .announce(tracker.getAnnounce()).wsSignalerAddr(tracker.getSignalAddr()).build());
        String playlist = engine.parseStreamUrl(origin.url("/live/index.m3u8"));
        // Set after parseStreamUrl, so only the player's playlist request blocks in the origin.
        origin.hold = new CountDownLatch(1);
        Thread player = new Thread(() -> {
            try {
                get(playlist);
            } catch (IOException ignored) {
            }
        });
        player.start();
        // serve counts the hit before waiting on hold, so this sees the request while it is still
        // held.
        waitFor("playlist requested", () -> origin.hits("/live/index.m3u8") == 1);
        // P2P stops while the playlist is still in flight; releasing hold afterwards delivers that
        // playlist to the engine.
        engine.stopP2p();
        origin.hold.countDown();
        player.join();
        // Gives a late tracker join time to show up before checking that none happened.
        Thread.sleep(1000);
        assertTrue(tracker.getChannels().toString(), tracker.getChannels().isEmpty());
        // Played again: the next playlist starts P2P as before.
        get(playlist);
        waitFor("tracker joined", () -> !tracker.getChannels().isEmpty());
    }

    /** Segment ids are the sequence number alone, as the app's: other renditions must not share them. */
    @Test
    public void servesEachVodRenditionAsOriginWithTrackerJoined() throws Exception {
        tracker = new TrackerServer();
        tracker.start();
        standIn = new IptvStandIn(0).begin();
        engine = new P2pEngine(RuntimeEnvironment.getApplication(), "token", new P2pConfig.Builder()
                .announce(tracker.getAnnounce()).wsSignalerAddr(tracker.getSignalAddr()).build());
        String master = engine.parseStreamUrl(standIn.getAddress() + "/hls/vod/2001/2001-1-1/master.m3u8");
        engine.setHlsSegmentIdGenerator((segment, sequence, streamUrl, masterUrl) -> String.valueOf(sequence));
        EngineTestSupport.Recorder recorder = new EngineTestSupport.Recorder();
        engine.addP2pStatisticsListener(recorder);
        // Directory of the proxied master, against which the rendition playlists are named.
        String base = master.substring(0, master.lastIndexOf('/') + 1);
        get(master);
        get(base + "video.m3u8");
        waitFor("server connected", () -> Boolean.TRUE.equals(recorder.serverConnected));
        // Every rendition also uses sequence numbers as ids, so ids repeat across renditions; each
        // rendition must still get its own bytes.
        for (String rendition : new String[]{"video", "audio_en", "audio_fr", "subs_fr"}) {
            List<String> segments = segmentUrls(get(base + rendition + ".m3u8").text());
            for (String segment : segments.subList(0, 2)) {
                // Fetches the same path and query directly from IptvStandIn as the expected body.
                byte[] served = get(standIn.getAddress() + new URL(segment).getFile()).body;
                assertArrayEquals(segment, served, get(segment).body);
            }
        }
    }
}
