/*
 * Handles the result of loading a segment with a given SN from one peer's data channel. Success
 * stores the data and type in the segment and releases waiters keyed by segmentKey unless the SN
 * is already in segmentSet; in live mode it also counts the peer's consecutive hits. Failure
 * resets that count in live mode and, if the SN is still missing, passes the segment back to
 * loadFromPeerOrHttp with the fatal flag and the channel's downloading state.
 */
package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

import java.util.Map;

class P2pSegmentLoadCallback implements SegmentLoaderCallback {
    final SnScheduler scheduler;
    final DataChannel dataChannel;
    final long sn;
    final SegmentBase segment;
    final Map headers;
    final String segmentKey;

    P2pSegmentLoadCallback(SnScheduler scheduler, DataChannel dataChannel, long sn, SegmentBase segment, Map headers, String segmentKey) {
        this.scheduler = scheduler;
        this.dataChannel = dataChannel;
        this.sn = sn;
        this.segment = segment;
        this.headers = headers;
        this.segmentKey = segmentKey;
    }

    @Override
    public void onFailure(String segId, boolean isFatal) {
        if (scheduler.live) {
            // A failure breaks the streak, so the subscribe threshold in onResponse must be
            // reached again from zero.
            dataChannel.resetContinuousHits(0);
        }
        if (!scheduler.segmentSet.contains(sn)) {
            scheduler.loadFromPeerOrHttp(dataChannel, segment, headers, isFatal, dataChannel.isDownloading());
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        // Data for an sn already in segmentSet is discarded.
        if (scheduler.segmentSet.contains(sn)) {
            if (LoggerUtil.isDebug()) {
                Logger.d("p2pLoadSegment ignore " + sn);
            }
        } else {
            // lastHitSN takes the segment's own SN, while the check above uses the sn field.
            scheduler.lastHitSN = segment.getSN();
            segment.setBuffer(data);
            segment.setContentType(contentType);
            GuardedObject.fireEvent(segmentKey, segment);
            if (scheduler.live && scheduler.config.getMaxSubscribeLevel() > 0) {
                dataChannel.increContinuousHits();
                // More than 8 hits in a row (the 9th) triggers a subscribe request to this peer.
                // This only happens in live mode, with maxSubscribeLevel above 0 and while not
                // subscribed yet.
                if (dataChannel.getContinuousHits() > 8 && !scheduler.subscribed) {
                    dataChannel.sendSubscribeRequest();
                }
            }
        }
    }

}
