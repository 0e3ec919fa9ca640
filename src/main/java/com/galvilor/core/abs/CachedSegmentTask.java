package com.galvilor.core.abs;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;

class CachedSegmentTask implements Runnable {
    final SegmentScheduler owner;

    final SegmentBase segment;

    CachedSegmentTask(SegmentScheduler scheduler, SegmentBase segmentBase)
    {
        owner = scheduler;
        segment = segmentBase;
    }

    public void run()
    {
        // If the manager is gone or holds no buffer, the segment is still fired, just without a
        // buffer.
        // Read once: ManagerReleaseTask may null the field at any time.
        SegmentManager manager = owner.segmentManager;
        if (manager != null)
        {
            SegmentBase cachedSegment = manager.getSegment(segment.getSegId());
            if (cachedSegment != null && cachedSegment.getBuffer() != null)
                segment.setBuffer(cachedSegment.getBuffer());
        }
        // The event is delayed by 100 ms. An interruption only cuts the delay short; the event is
        // still fired.
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        GuardedObject.fireEvent(segment.getSegId(), segment);
    }
}
