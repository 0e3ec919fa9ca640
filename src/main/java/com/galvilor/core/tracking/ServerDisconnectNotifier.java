/*
 * A Runnable that tells the client's P2P listener the server is disconnected, reading the listener
 * when it runs.
 */
package com.galvilor.core.tracking;

class ServerDisconnectNotifier implements Runnable {

    final TrackerClient client;

    ServerDisconnectNotifier(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.p2pListener.onServerConnected(false);
    }
}
