package com.galvilor.core.p2p;

/**
 * Fires when a data channel has not opened in time.
 */
class TimeoutRunnable implements Runnable {

    final DataChannel dc;

    TimeoutRunnable(DataChannel dc) {
        this.dc = dc;
    }

    @Override
    public void run() {
        dc.onConnectTimeout();
    }
}
