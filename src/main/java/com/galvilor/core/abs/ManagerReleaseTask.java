package com.galvilor.core.abs;

class ManagerReleaseTask implements Runnable {
    final SegmentScheduler scheduler;
    ManagerReleaseTask(SegmentScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Under segmentLock, which onDataChannelResponse holds while it adds to the cache, so
        // nothing is added to a released manager.
        synchronized (scheduler.segmentLock) {
            // Runs once at most, because the field is nulled afterwards. Later null checks
            // elsewhere then skip the manager.
            if (scheduler.segmentManager != null) {
                scheduler.segmentManager.release();
                scheduler.segmentManager = null;
            }
        }
    }
}
