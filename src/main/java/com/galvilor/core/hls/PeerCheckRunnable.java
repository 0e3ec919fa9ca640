/*
 * Repeating check that logs and zeroes prefetchCount, then submits a peer prefetch to the thread
 * pool and reposts itself on mainHandler.
 */
package com.galvilor.core.hls;

import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

class PeerCheckRunnable implements Runnable {
    final SnScheduler scheduler;

    PeerCheckRunnable(SnScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        long checkDelay = scheduler.getCheckDelay();
        Logger.i("loaded peers " + scheduler.prefetchCount + " next checkDelay is " + checkDelay);
        scheduler.prefetchCount = 0;
        FixedThreadPool.getInstance().execute(new CheckLoadedRunnable(this));
        // Reposting this same instance is what repeats the check, and the delay is read afresh on
        // every run.
        SnScheduler.mainHandler.postDelayed(this, checkDelay);
    }
}
