package com.galvilor.core.tracking;

import com.orhanobut.logger.Logger;

import java.util.TimerTask;

/**
 * Timer task that tops up connections until minConns is reached.
 */
class PeerRequestTask extends TimerTask {

    final TrackerClient client;

    PeerRequestTask(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Cleared first, so it is reset even on the early returns below.
        client.morePeersScheduled = false;
        if(null == client.scheduler) {
            return;
        }
        if(client.scheduler.getPeersNum() >= client.minConns) { // 连接数已够
            return;
        }
        Logger.i("-------get peers--------");
        // no peers yet, or few connections so far and not requested last time: ask the server for peers
        if(client.scheduler.getPeersNum() == 0 || (client.totalConnected <= 3 && !client.serverAskedLast)) {
            client.doPeersReq();
            // serverAskedLast alternates, so server requests and peer requests take turns while
            // connections are few.
            client.serverAskedLast = true;
        } else {
            // Asks existing peers only while below the configured maximum.
            if(client.scheduler.getPeersNum() < client.config.getMaxPeerConns()) {
                client.scheduler.requestPeers();
                client.serverAskedLast = false;
            }
        }
    }
}
