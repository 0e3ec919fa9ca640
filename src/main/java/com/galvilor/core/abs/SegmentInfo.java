package com.galvilor.core.abs;

/**
 * Pairs a sequence number with a segment id; both are fixed once built.
 */
public final class SegmentInfo {
    public final String segId;
    public final long sn;

    public SegmentInfo(long sn, String segId) {
        this.segId = segId;
        this.sn = sn;
    }
}
