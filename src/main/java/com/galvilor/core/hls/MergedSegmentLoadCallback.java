/*
 * Handles the HTTP response for the remainder of a segment whose first bytes, prefix, are already
 * held. The response is appended to prefix, and a merged buffer judged to be video is stored,
 * mapped from SN to segId and cached under segId. Waiters for the segment are released on success
 * and failure alike.
 */
package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class MergedSegmentLoadCallback implements SegmentLoaderCallback {
    final SnScheduler scheduler;
    final SegmentBase segment;
    final byte[] prefix;

    MergedSegmentLoadCallback(SnScheduler scheduler, SegmentBase segment, byte[] prefix) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.prefix = prefix;
    }

    @Override
    public void onFailure(String segId, boolean isFatal) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // The segment's buffer is not set here, so waiters wake without new data.
        GuardedObject.fireEvent(segId, segment);
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        if (LoggerUtil.isDebug()) {
            Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
        }
        segment.setContentType(contentType);
        // A 1000-byte prefix and 3000 received bytes give 4000 bytes, and the video check uses
        // that merged length.
        byte[] merged = UtilFunc.mergeBytes(prefix, data);
        boolean isVideo = UtilFunc.isVideoContentType(contentType, merged.length);
        if (isVideo) {
            segment.setBuffer(merged);
            scheduler.snToSegId.put(segment.getSN(), segment.getSegId());
            SegmentManager manager = scheduler.segmentManager;
            if (manager != null && !manager.containsSegment(segment.getSegId())) {
                synchronized (scheduler.monitor) {
                    if (scheduler.segmentManager != null) {
                        scheduler.segmentManager.putSegment(segment.getSegId(), segment);
                    }
                }
            }
        }
        GuardedObject.fireEvent(segment.getSegId(), segment);
        // An SN already in segmentSet skips both the warning and the counters.
        if (scheduler.segmentSet.contains(segment.getSN())) {
            ;
        } else if (!isVideo) {
            Logger.w("loaded segment contentType is " + contentType);
        } else {
            scheduler.lastHitSN = segment.getSN();
            scheduler.onSegmentCached(segment.getSN());
            // Only the newly received bytes are counted, not the prefix.
            scheduler.onHttpDownloaded(data.length);
        }
    }
}
