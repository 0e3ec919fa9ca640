package com.galvilor.core.abs;

class ManagerReleaseTask implements Runnable {
    final SegmentScheduler scheduler;
    ManagerReleaseTask(SegmentScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Runs once at most, because the field is nulled afterwards. Later null checks elsewhere
        // then skip the manager.
        if (scheduler.segmentManager != null) {
            scheduler.segmentManager.release();
            scheduler.segmentManager = null;
        }
    }
}
