package com.galvilor.core.scheduler;

import java.util.concurrent.Callable;

/**
 * Posted to the main handler by DashScheduler. The player interactor must be non-null;
 * DashScheduler checks this before posting.
 */
class BufferedDurationCallable implements Callable<Long> {
    final DashScheduler scheduler;
    BufferedDurationCallable(DashScheduler scheduler) {
        this.scheduler = scheduler;
    }
    @Override
    public Long call() {
        return scheduler.config.getPlayerInteractor().onBufferedDuration();
    }
}
