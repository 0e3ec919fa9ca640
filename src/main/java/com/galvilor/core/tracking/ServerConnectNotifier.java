/*
 * A Runnable that tells the P2P listener, reached through the events listener's client, that the
 * server connected.
 */
package com.galvilor.core.tracking;

class ServerConnectNotifier implements Runnable {

    final SignalEventsListener eventsListener;

    ServerConnectNotifier(SignalEventsListener listener) {
        eventsListener = listener;
    }

    @Override
    public void run() {
        eventsListener.client.p2pListener.onServerConnected(true);
    }
}
