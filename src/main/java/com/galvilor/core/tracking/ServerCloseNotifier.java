/*
 * A Runnable that tells the P2P listener, reached through the events listener's client, that the
 * server closed.
 */
package com.galvilor.core.tracking;

class ServerCloseNotifier implements Runnable {

    final SignalEventsListener eventsListener;

    ServerCloseNotifier(SignalEventsListener listener) {
        eventsListener = listener;
    }

    @Override
    public void run() {
        eventsListener.client.p2pListener.onServerConnected(false);
    }
}
