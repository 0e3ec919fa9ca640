package com.galvilor.core.segment;

/**
 * One media segment: its sequence number, id, source URL and, once loaded, its bytes.
 */
public class SegmentBase {

    private final String urlString;
    private final long sn;
    private final String segId;
    private volatile byte[] buffer;
    private volatile String contentType;

    public SegmentBase(String urlString, long sn, String segId) {
        this.urlString = urlString;
        this.sn = sn;
        this.segId = segId;
    }

    /**
     * A segment known only by sequence number and id (one received from a peer).
     */
    public static SegmentBase newSegment(long sn, String segId) {
        return new SegmentBase(null, sn, segId);
    }

    public String getSegId() {
        return segId;
    }

    public long getSN() {
        return sn;
    }

    public String getUrlString() {
        return urlString;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getBufLength() {
        byte[] b = buffer;
        return b == null ? 0 : b.length;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
