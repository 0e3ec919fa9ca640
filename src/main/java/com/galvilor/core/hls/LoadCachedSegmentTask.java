/*
 * Runnable that copies a cached segment's buffer into the requested segment, then releases waiters
 * keyed by its segId. When the manager is gone or the cached segment or its buffer is missing,
 * waiters are still woken after the pause, with the buffer untouched.
 */
package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;

class LoadCachedSegmentTask implements Runnable {
    final SnScheduler scheduler;
    final SegmentBase segment;

    LoadCachedSegmentTask(SnScheduler scheduler, SegmentBase segment) {
        this.scheduler = scheduler;
        this.segment = segment;
    }

    @Override
    public void run() {
        // Read once: ReleaseCacheTask may null the field at any time.
        SegmentManager manager = scheduler.segmentManager;
        if (manager != null) {
            SegmentBase cachedSegment = manager.getSegment(segment.getSegId());
            if (cachedSegment != null) {
                if (cachedSegment.getBuffer() != null) {
                    segment.setBuffer(cachedSegment.getBuffer());
                }
            }
        }

        try {
            // Notification comes 100 ms later; an interrupt only prints the trace and notification
            // still follows.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GuardedObject.fireEvent(segment.getSegId(), segment);
    }
}
