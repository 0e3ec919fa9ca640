/*
 * Cache observer that keeps the scheduler's per-SN bookkeeping in step with the segment cache. A
 * removal drops the SN from segmentSet, snPeerMap and snToSegId, for disk removals only when not
 * live and for memory removals only when live. An addition updates bandwidthLimit, forwards the
 * segment to subscribers and wakes waiters on its SN.
 */
package com.galvilor.core.hls;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;
import com.orhanobut.logger.Logger;

class SegmentCacheListener implements SegmentManager.Observer {
    final SnScheduler scheduler;

    SegmentCacheListener(SnScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onDiskSegmentRemoved(long sn, String segId) {
        // lastPrefetchSN is updated on every disk removal, even in live mode or for an SN that was
        // not held.
        scheduler.lastPrefetchSN = sn;
        if (!scheduler.live && scheduler.segmentSet.contains(sn)) {
            scheduler.segmentSet.remove(sn);
            scheduler.snPeerMap.remove(Long.valueOf(sn));
            scheduler.snToSegId.remove(sn);

            // Each connected peer gets a lost message for this SN and segId, while unconnected
            // peers are skipped.
            for (DataChannel p2pConn : scheduler.peerManager.getPeers()) {
                if (p2pConn.connected) {
                    p2pConn.sendMsgLost(sn, segId);
                }
            }
        }
    }

    @Override
    public void onMemorySegmentRemoved(long sn, String memSegId) {
        if (scheduler.live) {
            scheduler.segmentSet.remove(sn);
            scheduler.snPeerMap.remove(Long.valueOf(sn));
            scheduler.snToSegId.remove(sn);
        }
    }

    @Override
    public void onSegmentAdded(String segmentId, SegmentBase segment) {
        if (segment != null) {
            // bandwidthLimit takes the buffer length of the segment just added.
            scheduler.bandwidthLimit = segment.getBufLength();
            Logger.i("cacheManager onSegmentAdded " + segment.getSN());
            scheduler.sendSegmentToSubscribers(segment);
            scheduler.notifyWaiter(segment.getSN());
        }
    }
}
