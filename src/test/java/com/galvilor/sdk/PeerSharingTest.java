/*
 * Runs two P2pEngine viewers of one live stream against the loopback origin and tracker. It checks
 * that the second viewer gets segments from the first instead of the origin, and goes back to the
 * origin once the first leaves. Origin hit counts show which segments left the origin, and each
 * viewer's Recorder shows its peer list and P2P byte totals.
 */
package com.galvilor.sdk;

import static com.galvilor.sdk.EngineTestSupport.get;
import static com.galvilor.sdk.EngineTestSupport.segmentUrls;
import static com.galvilor.sdk.EngineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.standin.TrackerServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

/** Two viewers of one live stream, each with its own engine, proxy and peer id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeerSharingTest {

    private TrackerServer tracker;
    private EngineTestSupport.Origin origin;
    private P2pEngine first;
    private P2pEngine second;

    @After
    public void tearDown() {
        if (first != null) first.shutdown();
        if (second != null) second.shutdown();
        if (tracker != null) tracker.stop();
        if (origin != null) origin.stop();
    }

    private P2pEngine viewer(EngineTestSupport.Recorder recorder) {
        P2pConfig config = new P2pConfig.Builder().announce(tracker.getAnnounce())
                .wsSignalerAddr(tracker.getSignalAddr()).build();
        P2pEngine engine = new P2pEngine(RuntimeEnvironment.getApplication(), "token", config);
        // Registers the stream with the proxy before the player asks for it.
        engine.parseStreamUrl(origin.url("/live/master.m3u8"));
        engine.setHlsSegmentIdGenerator((segment, sequence, streamUrl, master) -> String.valueOf(sequence));
        engine.addP2pStatisticsListener(recorder);
        return engine;
    }

    /** The media playlist's segment URLs, as the player refreshes it. */
    private List<String> playlist(P2pEngine engine) throws Exception {
        // Returns the same proxy master URL as viewer's call; the first variant's playlist is then
        // fetched fresh, as a player refresh would.
        String master = engine.parseStreamUrl(origin.url("/live/master.m3u8"));
        return segmentUrls(get(segmentUrls(get(master).text()).get(0)).text());
    }

    private void assertServed(String url, String name) throws Exception {
        assertArrayEquals(name, origin.segments.get("/live/" + name), get(url).body);
    }

    @Test
    public void secondViewerGetsSegmentsFromFirst() throws Exception {
        tracker = new TrackerServer();
        tracker.start();
        origin = new EngineTestSupport.Origin();
        origin.addSegment("seg100.ts", 150000);
        origin.addSegment("seg101.ts", 130000);

        EngineTestSupport.Recorder a = new EngineTestSupport.Recorder();
        first = viewer(a);
        List<String> segs = playlist(first);
        waitFor("first connected", () -> Boolean.TRUE.equals(a.serverConnected));
        assertServed(segs.get(0), "seg100.ts");
        assertServed(segs.get(1), "seg101.ts");

        EngineTestSupport.Recorder b = new EngineTestSupport.Recorder();
        second = viewer(b);
        List<String> segsB = playlist(second);
        // Both sides must list each other before the second viewer plays.
        waitFor("peers linked", () -> b.peers.contains(first.getPeerId()) && a.peers.contains(second.getPeerId()));

        assertServed(segsB.get(0), "seg100.ts");
        assertServed(segsB.get(1), "seg101.ts");
        // seg101 still has a single origin hit, so the second viewer got it from the first.
        assertEquals(1, origin.hits("/live/seg101.ts"));

        // a new live segment: the first viewer loads it and announces it
        origin.addSegment("seg102.ts", 70000);
        assertServed(playlist(first).get(2), "seg102.ts");
        // 200000 is seg101's 130000 plus seg102's 70000; the second viewer loads seg102 from the
        // first before its own player asks for it.
        waitFor("second fetched it from first", () -> b.p2pDown.get() == 200000 && a.p2pUp.get() == 200000);
        assertServed(playlist(second).get(2), "seg102.ts");
        assertEquals(1, origin.hits("/live/seg102.ts"));

        first.shutdown();
        waitFor("first gone", () -> b.peers.isEmpty());
        origin.addSegment("seg103.ts", 50000);
        assertServed(playlist(second).get(3), "seg103.ts");
        // With no peer left, seg103 comes from the origin, exactly once.
        assertEquals(1, origin.hits("/live/seg103.ts"));
        String channel = tracker.getChannels().iterator().next();
        waitFor("tracker lists the second only", () -> tracker.getPeers(channel).equals(java.util.Set.of(second.getPeerId())));
    }
}
