/*
 * Checks the peer data channel protocol by linking two DataChannel objects in one process and
 * handing each side's signals straight to the other through End listeners. Each test calls link,
 * which waits until both ends report open. The tests then put Recorder listeners on the channels
 * and drive loads, failures, timeouts, closing and a channel mismatch, polling the results with
 * waitFor. One test gives one end to an SnScheduler and lets the other end act as a viewer. Every
 * channel a test creates goes into channels, so tearDown closes it afterwards.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.hls.SnScheduler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data channel protocol between two linked peers, and SnScheduler serving a peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeerProtocolTest {

    /**
     * One default config shared by every channel a test creates.
     */
    private final P2pConfig config = new P2pConfig.Builder().build();
    /**
     * Every channel a test makes, closed in tearDown so no link or timer outlives its test.
     */
    private final List<DataChannel> channels = new ArrayList<>();

    @After
    public void tearDown() {
        for (DataChannel dc : channels) dc.close();
    }

    /** One end of a link: passes signals to the other end and records link events. */
    private static class End implements DataChannelListener {
        /**
         * The opposite end; signals this side's channel emits are delivered to it.
         */
        End other;
        DataChannel dc;
        /**
         * Signals that arrived before attach set dc, replayed in arrival order by attach.
         */
        final List<JSONObject> queued = new ArrayList<>();
        /**
         * Set on open and read by waitFor on the test thread, hence volatile.
         */
        volatile boolean opened;

        /**
         * Synchronized with deliver, so a signal arriving during attach either lands in queued
         * before the replay or goes straight to the channel after it, never lost or reordered.
         */
        synchronized void attach(DataChannel dc) {
            this.dc = dc;
            for (JSONObject data : queued) dc.receiveSignal(data);
            queued.clear();
        }

        /**
         * With no channel attached yet the signal waits in queued; this covers a reply that
         * reaches an end before its own attach has run.
         */
        synchronized void deliver(JSONObject data) {
            if (dc == null) queued.add(data);
            else dc.receiveSignal(data);
        }

        /**
         * Relaying to the other end is the only path between the two channels' signalling.
         */
        @Override public void onDataChannelSignal(DataChannel dc, JSONObject data) { other.deliver(data); }
        /**
         * Marks the end open for link's wait and sends metadata with an empty set at once.
         */
        @Override public void onDataChannelOpen(DataChannel dc) { opened = true; dc.sendMetaData(new HashSet<>(), true, 0); }
        @Override public void onDataChannelClose(DataChannel dc, boolean fatal) { }
        @Override public void onDataChannelMetaData(DataChannel dc, JSONArray field) { }
        @Override public void onDataChannelFail(DataChannel dc, boolean fatal) { }
        @Override public void onDataChannelGetPeers(DataChannel dc) { }
        @Override public void onDataChannelPeers(DataChannel dc, JSONArray peers) { }
        @Override public void onDataChannelPeerSignal(DataChannel dc, String action, String to, String from, JSONObject data, String reason, boolean fatal) { }
    }

    /** Links an initiator (index 0) and an answerer (index 1) through the WebRTC stand-in. */
    private DataChannel[] link(String channelA, String channelB) throws InterruptedException {
        End a = new End();
        End b = new End();
        a.other = b;
        b.other = a;
        // The answerer is made and attached first, so the initiator's signals find a channel on b
        // when they arrive.
        DataChannel answerer = new DataChannel("B", "A", false, config, b, true, channelB, true, null, null);
        b.attach(answerer);
        DataChannel initiator = new DataChannel("A", "B", true, config, a, true, channelA, true, null, null);
        a.attach(initiator);
        channels.add(initiator);
        channels.add(answerer);
        // Returns only once both ends saw onDataChannelOpen; a link that never opens fails the
        // test after 10 s.
        waitFor(() -> a.opened && b.opened);
        return new DataChannel[]{initiator, answerer};
    }

    /**
     * Polls every 10 ms for up to 10000 ms; fail throws, so a timeout ends the loop with an
     * assertion error.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend on size alone, so equal sizes give equal
        // bytes on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Records what reaches the scheduler side; requests are answered by the given action. */
    private static class Recorder implements DataChannelMsgListener {
        /**
         * Concurrent collections because callbacks fill them while the test thread polls them in
         * waitFor.
         */
        final Map<Long, byte[]> responses = new ConcurrentHashMap<>();
        final Map<Long, Long> acks = new ConcurrentHashMap<>();
        final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        interface Answer { void answer(DataChannel dc, String segId, long sn); }
        /**
         * Does nothing by default, leaving requests unanswered until a test sets its own answer.
         */
        Answer answer = (dc, segId, sn) -> { };

        @Override public void onDataChannelRequest(DataChannel dc, String segId, long sn, boolean urgent) { answer.answer(dc, segId, sn); }
        @Override public void onDataChannelResponse(DataChannel dc, long sn, String segId, byte[] data, int weight) { responses.put(sn, data); }
        @Override public void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size) { acks.put(sn, size); }
        /**
         * Events are strings such as "error 9", so tests can wait for a specific sn with contains.
         */
        @Override public void onDataChannelDownloadError(DataChannel dc, String segId, long sn) { events.add("error " + sn); }
        @Override public void onDataChannelPieceNotFound(DataChannel dc, String segId, long sn) { events.add("notfound " + sn); }
        @Override public void onDataChannelSubscribeAccept(DataChannel dc, int level) { events.add("accept " + level); }
        @Override public void onDataChannelSubscribeReject(DataChannel dc, String reason) { events.add("reject " + reason); }
        @Override public void onDataChannelPiece(DataChannel dc, PieceData data) { }
        @Override public void onDataChannelPieceData(DataChannel dc, long sn, String segId, ByteBuffer piece, int offset, boolean lastPiece) { }
        @Override public void onDataChannelPieceAbort(DataChannel dc, long sn, String segId, String reason) { }
        @Override public void onDataChannelHave(DataChannel dc, long sn, String segId) { }
        @Override public void onDataChannelLost(DataChannel dc, long sn, String segId) { }
        @Override public void onDataChannelDisconnect(DataChannel dc) { }
        @Override public void onDataChannelSubscribeRequest(DataChannel dc) { }
        @Override public void onDataChannelUnsubscribe(DataChannel dc, String reason) { }
        @Override public void onDataChannelSubscribeLevel(DataChannel dc, int level) { }
    }

    /** Collects a load's outcome. */
    private static class Load implements LoaderCallback {
        volatile byte[] data;
        volatile String failure;

        @Override public void onResponse(byte[] data, String contentType) { this.data = data; }
        @Override public void onFailure(String segId, boolean fatal) { failure = segId + " " + fatal; }
    }

    @Test
    public void segmentTransfersAndFailures() throws Exception {
        DataChannel[] link = link("ch", "ch");
        Recorder uploader = new Recorder();
        Recorder downloader = new Recorder();
        // link[0], the initiator, answers requests as uploader; link[1] issues the loads as
        // downloader.
        link[0].setMsgListener(uploader);
        link[1].setMsgListener(downloader);
        // 150000 bytes span three 64000-byte frames: 64000 + 64000 + 22000.
        byte[] big = bytes(150000);

        // a segment larger than one 64000-byte frame arrives whole and is acknowledged
        uploader.answer = (dc, segId, sn) -> dc.sendBuffer(big, segId, sn);
        Load ok = new Load();
        // Segment id "7", sn 7, 5000 ms timeout; the wait also needs the uploader's ack, so the
        // ack assertion below cannot race it.
        link[1].loadBufferFromPeer("7", 7, ok, 5000);
        waitFor(() -> ok.data != null && uploader.acks.containsKey(7L));
        assertArrayEquals(big, ok.data);
        assertArrayEquals(big, downloader.responses.get(7L));
        assertArrayEquals(big, link[1].getLoadedBuffer());
        // The ack carries the total size received, 150000, not the size of one frame.
        assertEquals(150000L, (long) uploader.acks.get(7L));

        // the peer lacks it
        uploader.answer = (dc, segId, sn) -> dc.sendPieceNotFound(segId, sn);
        Load missing = new Load();
        link[1].loadBufferFromPeer("8", 8, missing, 5000);
        waitFor(() -> missing.failure != null);
        // Not found fails the load as non-fatal: failure is segId plus fatal, giving "8 false".
        assertEquals("8 false", missing.failure);

        // fewer bytes than announced
        uploader.answer = (dc, segId, sn) -> {
            // Announces 1000 bytes for the piece, sends only 500 and then stops uploading, so the
            // piece ends short.
            dc.sendMsgPiece(sn, segId, 1000, 1);
            dc.sendBinaryData(ByteBuffer.wrap(bytes(500)));
            dc.setUploading(false);
        };
        Load shortPiece = new Load();
        link[1].loadBufferFromPeer("9", 9, shortPiece, 5000);
        // Waits for both the load failure and the listener's download error, so the assertion sees
        // a settled state.
        waitFor(() -> shortPiece.failure != null && downloader.events.contains("error 9"));
        assertEquals("9 false", shortPiece.failure);

        // no answer at all: the request times out
        uploader.answer = (dc, segId, sn) -> { };
        Load silent = new Load();
        // With nothing sent back, the 300 ms timeout fails the load as fatal, giving "10 true".
        link[1].loadBufferFromPeer("10", 10, silent, 300);
        waitFor(() -> silent.failure != null);
        assertEquals("10 true", silent.failure);

        // a second load while the first is pending: the first one's timeout no longer fails it
        Load first = new Load();
        Load second = new Load();
        link[1].loadBufferFromPeer("11", 11, first, 300);
        link[1].loadBufferFromPeer("12", 12, second, 1500);
        // 800 ms is past the first load's 300 ms deadline but before the second's 1500 ms one, so
        // a failure on second here would come from the first load's timer.
        Thread.sleep(800);
        assertEquals(null, second.failure);
        // The uploader still answers nothing, so second ends on its own timeout.
        waitFor(() -> second.failure != null);
    }

    @Test
    public void unmeasuredChannelsCompareEqual() {
        // Two channels that were never linked and have measured nothing; compareTo must give 0 for
        // them.
        DataChannel x = new DataChannel("X", "A", false, config, new End(), true, "ch", true, null, null);
        DataChannel y = new DataChannel("Y", "A", false, config, new End(), true, "ch", true, null, null);
        channels.add(x);
        channels.add(y);
        assertEquals(0, x.compareTo(y));
    }

    @Test
    public void closedChannelsEndTheirTimersAndFailTheirPendingLoad() throws Exception {
        // Snapshot taken before linking, so only threads this link starts are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DataChannel[] link = link("ch", "ch");
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N by default; each channel is expected to
            // start one.
            if (!before.contains(t) && t.getName().startsWith("Timer-")) timers.add(t);
        }
        assertEquals(2, timers.size());
        Load pending = new Load();
        link[1].loadBufferFromPeer("5", 5, pending, 300);
        link[1].dispose();
        link[0].close();
        // The load left pending on the disposed channel must still report failure.
        waitFor(() -> pending.failure != null);
        // Each timer thread gets up to 2 s to end after the channels close.
        for (Thread t : timers) t.join(2000);
        assertFalse(timers.get(0).isAlive() || timers.get(1).isAlive());
    }

    @Test
    public void peerOfAnotherChannelIsDropped() throws Exception {
        DataChannel[] link = link("ch1", "ch2");
        // link still waits for both ends to open; the mismatch of ch1 and ch2 then ends the
        // connection on both sides.
        waitFor(() -> !link[0].connected && !link[1].connected);
    }

    @Test
    public void liveSchedulerServesWaitingRequestsAndSubscribers() throws Exception {
        DataChannel[] link = link("ch", "ch");
        // The scheduler takes link[0] as its peer, while link[1] records what the scheduler sends
        // back.
        SnScheduler scheduler = new SnScheduler(config, null, true);
        scheduler.addPeer(link[0], new JSONArray());
        Recorder viewer = new Recorder();
        link[1].setMsgListener(viewer);
        byte[] five = bytes(80000);
        byte[] six = bytes(90000);

        // asked for a segment it does not have yet, it answers once the segment arrives
        link[1].sendRequestSegmentMsg(5, false);
        // Lets the request reach the scheduler before segment 5 exists there, so a waiting request
        // is tested rather than a direct hit.
        Thread.sleep(200);
        // Feeds segment 5 in as a response arriving on link[0], which should release the waiting
        // request to link[1].
        scheduler.onDataChannelResponse(link[0], 5, "5", five, 0);
        waitFor(() -> viewer.responses.containsKey(5L));
        assertArrayEquals(five, viewer.responses.get(5L));

        // a subscriber is accepted once, then gets new segments unasked
        link[1].sendSubscribeRequest();
        waitFor(() -> viewer.events.contains("accept 0"));
        link[1].sendSubscribeRequest();
        // A repeat subscribe from the same peer is rejected with the reason "Subscriber already
        // exist".
        waitFor(() -> viewer.events.contains("reject Subscriber already exist"));
        // Segment 6 is never requested, so its arrival at the viewer shows it was pushed to the
        // subscriber.
        scheduler.onDataChannelResponse(link[0], 6, "6", six, 0);
        waitFor(() -> viewer.responses.containsKey(6L));
        assertArrayEquals(six, viewer.responses.get(6L));
        assertFalse(viewer.events.contains("error 6"));
        scheduler.destroy();
    }
}
