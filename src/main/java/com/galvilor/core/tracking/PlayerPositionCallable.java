/*
 * A Callable that returns the current playback position from the configured player interactor, so
 * the lookup can run as a submitted task.
 */
package com.galvilor.core.tracking;

import java.util.concurrent.Callable;

class PlayerPositionCallable implements Callable<Long> {

    final TrackerClient client;

    PlayerPositionCallable(TrackerClient client) {
        this.client = client;
    }

    @Override
    public Long call() {
        return client.config.getPlayerInteractor().onCurrentPosition();
    }
}
