package com.galvilor.core.p2p;

/**
 * Answers one REQUEST off the channel's thread. The scheduler may block for a few seconds
 * waiting for the segment, so no lock is held around it. Without a scheduler the channel is
 * freed for the next request.
 */
class UploadTask implements Runnable {

    final DataChannel dc;
    final String segId;
    final long sn;
    final boolean urgent;

    UploadTask(DataChannel dc, String segId, long sn, boolean urgent) {
        this.dc = dc;
        this.segId = segId;
        this.sn = sn;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        DataChannelMsgListener listener = dc.msgListener;
        if (listener == null) {
            dc.setUploading(false);
            return;
        }
        listener.onDataChannelRequest(dc, segId, sn, urgent);
    }
}
