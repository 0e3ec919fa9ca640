/*
 * Runnable that calls the scheduler's prefetchFromPeers; PeerCheckRunnable submits a new one to
 * the thread pool on each check.
 */
package com.galvilor.core.hls;

class CheckLoadedRunnable implements Runnable {
    final PeerCheckRunnable checkTask;

    CheckLoadedRunnable(PeerCheckRunnable task) {
        checkTask = task;
    }

    @Override
    public void run() {
        checkTask.scheduler.prefetchFromPeers();
    }
}
