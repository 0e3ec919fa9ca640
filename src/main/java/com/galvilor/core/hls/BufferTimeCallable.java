/*
 * Callable that returns the buffered duration reported by the configured player interactor;
 * HlsBufferTracker runs it through a FutureTask on P2pScheduler.handler.
 */
package com.galvilor.core.hls;

import java.util.concurrent.Callable;

class BufferTimeCallable implements Callable {
    final HlsBufferTracker tracker;

    BufferTimeCallable(HlsBufferTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public Object call() {
        return tracker.p2pConfig.getPlayerInteractor().onBufferedDuration();
    }
}
