/*
 * Receives the data-side messages a DataChannel decodes for the scheduler. These cover piece
 * requests and their replies, have and lost announcements, download errors and disconnects, and
 * the live subscribe exchange of request, accept, reject, level and unsubscribe. Every callback
 * names the channel it came from, so one listener can serve many peers. Most callbacks identify
 * the segment by both segId and sn.
 */
package com.galvilor.core.p2p;

import java.nio.ByteBuffer;

/**
 * Data events of a DataChannel, for the scheduler.
 */
public interface DataChannelMsgListener {

    void onDataChannelRequest(DataChannel dc, String segId, long sn, boolean urgent);

    void onDataChannelPiece(DataChannel dc, PieceData data);

    void onDataChannelPieceData(DataChannel dc, long sn, String segId, ByteBuffer piece, int offset, boolean lastPiece);

    void onDataChannelPieceNotFound(DataChannel dc, String segId, long sn);

    void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size);

    void onDataChannelPieceAbort(DataChannel dc, long sn, String segId, String reason);

    void onDataChannelHave(DataChannel dc, long sn, String segId);

    void onDataChannelLost(DataChannel dc, long sn, String segId);

    void onDataChannelDisconnect(DataChannel dc);

    void onDataChannelDownloadError(DataChannel dc, String segId, long sn);

    void onDataChannelResponse(DataChannel dc, long sn, String segId, byte[] data, int weight);

    void onDataChannelSubscribeRequest(DataChannel dc);

    void onDataChannelUnsubscribe(DataChannel dc, String reason);

    void onDataChannelSubscribeAccept(DataChannel dc, int level);

    void onDataChannelSubscribeReject(DataChannel dc, String reason);

    void onDataChannelSubscribeLevel(DataChannel dc, int level);
}
