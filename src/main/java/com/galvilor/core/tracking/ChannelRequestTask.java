/*
 * A timer task that issues one channel request on the tracker client each time it fires.
 */
package com.galvilor.core.tracking;

import java.util.TimerTask;

class ChannelRequestTask extends TimerTask {

    final TrackerClient client;

    ChannelRequestTask(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.doChannelReq();
    }
}
