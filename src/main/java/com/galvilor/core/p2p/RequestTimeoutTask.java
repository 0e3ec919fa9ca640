package com.galvilor.core.p2p;

import java.util.TimerTask;

/**
 * Fires when a request to a peer has not completed in time. If the channel is still downloading,
 * the scheduler's timeout hook fails the request and frees the peer.
 */
class RequestTimeoutTask extends TimerTask {

    final DataChannel dc;

    RequestTimeoutTask(DataChannel dc) {
        this.dc = dc;
    }

    @Override
    public void run() {
        if (!dc.isDownloading()) {
            return;
        }
        DataChannelMsgListener listener = dc.msgListener;
        if (listener instanceof P2pScheduler) {
            ((P2pScheduler) listener).onDataChannelSegmentFailed(dc, dc.getCurrentBufSN(), dc.getBufSegId(), "request timeout");
        } else {
            dc.downloadTimeout();
        }
    }
}
