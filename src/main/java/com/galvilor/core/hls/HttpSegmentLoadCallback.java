/*
 * Handles the result of fetching one segment over HTTP. A response judged to be video is stored in
 * the segment, recorded under its SN in snToSegId and added to the segment cache if absent;
 * waiters on GuardedObject are released on success and failure alike. Video for an SN not yet in
 * segmentSet also updates lastHitSN and the cached and HTTP-download counters.
 */
package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class HttpSegmentLoadCallback implements SegmentLoaderCallback {
    final SnScheduler scheduler;
    final SegmentBase segment;
    final String segmentKey;

    HttpSegmentLoadCallback(SnScheduler scheduler, SegmentBase segment, String segmentKey) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segmentKey = segmentKey;
    }

    @Override
    public void onFailure(String segId, boolean isFatal) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // Waiters are released under the key given as segId, with no buffer set.
        GuardedObject.fireEvent(segId, segment);
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        if (LoggerUtil.isDebug()) {
            Logger.d("receive ts from http size %d SN %d segId %s", data.length, segment.getSN(), segment.getSegId());
        }
        segment.setContentType(contentType);
        // The length is passed too, so the verdict can depend on the size as well as the content
        // type string.
        boolean isVideo = UtilFunc.isVideoContentType(contentType, data.length);
        if (isVideo) {
            segment.setBuffer(data);
            // The map and the cache entry use segmentKey, while containsSegment checks the
            // segment's own segId.
            scheduler.snToSegId.put(segment.getSN(), segmentKey);
            SegmentManager manager = scheduler.segmentManager;
            if (manager != null && !manager.containsSegment(segment.getSegId())) {
                // Null is checked again under the monitor because ReleaseCacheTask can set
                // segmentManager to null in between.
                synchronized (scheduler.monitor) {
                    if (scheduler.segmentManager != null) {
                        scheduler.segmentManager.putSegment(segmentKey, segment);
                    }
                }
            }
        }
        // Waiters are released even for non-video data, in which case the segment's buffer is left
        // unset.
        GuardedObject.fireEvent(segmentKey, segment);
        if (!isVideo) {
            Logger.w("loaded segment contentType is " + contentType);
        } else if (!scheduler.segmentSet.contains(segment.getSN())) {
            scheduler.lastHitSN = segment.getSN();
            scheduler.onSegmentCached(segment.getSN());
            scheduler.onHttpDownloaded(data.length);
        }
    }

}
