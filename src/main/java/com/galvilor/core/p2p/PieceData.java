package com.galvilor.core.p2p;

/**
 * The piece a peer has started sending: its sequence number and segment id.
 */
public class PieceData {

    public final long sn;
    public final String segId;

    public PieceData(long sn, String segId) {
        this.sn = sn;
        this.segId = segId;
    }
}
