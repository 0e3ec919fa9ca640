package com.galvilor.sdk;

import static com.galvilor.sdk.EngineTestSupport.get;
import static com.galvilor.sdk.EngineTestSupport.segmentUrls;
import static com.galvilor.sdk.EngineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.standin.TrackerServer;

import java.util.List;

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

    @After
    public void tearDown() {
        if (engine != null) engine.shutdown();
        if (tracker != null) tracker.stop();
        if (origin != null) origin.stop();
    }

    @Test
    public void playsLiveHlsThroughProxy() throws Exception {
        tracker = new TrackerServer();
        tracker.setReportInterval(1);
        tracker.start();
        origin = new EngineTestSupport.Origin();
        origin.addSegment("seg100.ts", 150000);
        origin.addSegment("seg101.ts?token=t1", 90000);
        origin.addSegment("seg102.ts", 0);
        P2pConfig config = new P2pConfig.Builder().announce(tracker.getAnnounce())
                .wsSignalerAddr(tracker.getSignalAddr()).build();
        // Its own engine: the process-wide one may have been made by an earlier test's app start.
        engine = new P2pEngine(RuntimeEnvironment.getApplication(), "token", config);

        String other = origin.url("/vod/movie.mp4");
        assertEquals(other, engine.parseStreamUrl(other));
        String proxyMaster = engine.parseStreamUrl(origin.url("/live/master.m3u8"));
        engine.setHlsSegmentIdGenerator((segment, sequence, streamUrl, master) -> String.valueOf(sequence));
        EngineTestSupport.Recorder recorder = new EngineTestSupport.Recorder();
        engine.addP2pStatisticsListener(recorder);
        assertTrue(proxyMaster, proxyMaster.startsWith("http://127.0.0.1:") && proxyMaster.endsWith("/live/master.m3u8"));

        String variant = segmentUrls(get(proxyMaster).text()).get(0);
        assertTrue(variant, variant.startsWith(proxyMaster.substring(0, proxyMaster.indexOf("/live/"))));
        List<String> segments = segmentUrls(get(variant).text());
        assertEquals(3, segments.size());
        assertTrue(segments.get(0), segments.get(0).startsWith("http://127.0.0.1:") && segments.get(0).endsWith("/live/seg100.ts"));

        waitFor("server connected", () -> Boolean.TRUE.equals(recorder.serverConnected));
        String channel = tracker.getChannels().iterator().next();
        assertTrue(tracker.getPeers(channel).contains(engine.getPeerId()));

        HlsPredictor.getInstance().reset();
        assertArrayEquals(origin.segments.get("/live/seg100.ts"), get(segments.get(0)).body);
        assertTrue(HlsPredictor.getInstance().getAvailableDurationMs() > 2000);
        assertTrue(segments.get(1), segments.get(1).endsWith("/live/seg101.ts?token=t1"));
        assertArrayEquals(origin.segments.get("/live/seg101.ts"), get(segments.get(1)).body);
        assertArrayEquals(origin.segments.get("/live/seg100.ts"), get(segments.get(0)).body);
        assertEquals(1, origin.hits("/live/seg100.ts"));
        waitFor("http bytes", () -> recorder.http.get() == 240000);
        waitFor("stats reported", () -> tracker.getStats(engine.getPeerId())[2] == 240000);
        Thread.sleep(1500);
        assertEquals(240000, tracker.getStats(engine.getPeerId())[2]);

        long start = System.currentTimeMillis();
        EngineTestSupport.Reply missing = get(segments.get(2));
        assertTrue("status " + missing.code, missing.code >= 400);
        assertTrue(System.currentTimeMillis() - start < 30000);
    }
}
