package com.galvilor.core.p2p;

/**
 * A PIECE header: the piece plus its total size and the number of binary frames that follow.
 */
public class PieceMessage extends PieceData {

    public final int size;
    public final int attachments;

    public PieceMessage(long sn, String segId, int size, int attachments) {
        super(sn, segId);
        this.size = size;
        this.attachments = attachments;
    }
}
