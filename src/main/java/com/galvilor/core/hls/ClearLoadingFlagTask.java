/*
 * Runnable that sets the scheduler's waitForPeer flag back to false whenever it runs.
 */
package com.galvilor.core.hls;

class ClearLoadingFlagTask implements Runnable {
    final SnScheduler scheduler;

    ClearLoadingFlagTask(SnScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.waitForPeer = false;
    }
}
