package com.galvilor.core.segment;

/**
 * A segment listed in an HLS media playlist.
 */
public class HlsSegment extends SegmentBase {

    public HlsSegment(String urlString, long sn, String segId) {
        super(urlString, sn, segId);
    }

    /**
     * The type given to segments that came from peers, which send bytes only.
     */
    public static String getDefaultContentType() {
        return "video/mp2t";
    }
}
