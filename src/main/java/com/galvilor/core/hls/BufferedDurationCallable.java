/*
 * Callable that returns the buffered duration reported by the player interactor held in the
 * scheduler's config, so the call can be handed to another thread.
 */
package com.galvilor.core.hls;

import java.util.concurrent.Callable;

class BufferedDurationCallable implements Callable {
    final SnScheduler scheduler;

    BufferedDurationCallable(SnScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Object call() {
        return scheduler.config.getPlayerInteractor().onBufferedDuration();
    }
}
