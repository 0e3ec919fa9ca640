package com.galvilor.core.hls;

class ReleaseCacheTask implements Runnable {
    final SnScheduler scheduler;

    ReleaseCacheTask(SnScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Under the monitor the callbacks hold while they add to the cache, so none adds to a
        // released manager.
        synchronized (scheduler.monitor) {
            if (scheduler.segmentManager != null) {
                scheduler.segmentManager.release();
                // Setting it to null after release makes a second run do nothing and makes the
                // callbacks' null checks skip the manager.
                scheduler.segmentManager = null;
            }
        }
    }
}
