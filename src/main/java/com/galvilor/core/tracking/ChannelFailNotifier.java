/*
 * A Runnable, posted to the handler, that tells the client's P2P listener the server connection
 * failed.
 */
package com.galvilor.core.tracking;

class ChannelFailNotifier implements Runnable {

    final ChannelCallback channelCallback;

    ChannelFailNotifier(ChannelCallback channelCallback) {
        this.channelCallback = channelCallback;
    }

    @Override
    public void run() {
        channelCallback.client.p2pListener.onServerConnected(false);
    }
}
