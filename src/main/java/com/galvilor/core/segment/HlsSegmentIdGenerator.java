package com.galvilor.core.segment;

/**
 * Names HLS segments. Viewers share a segment only when they give it the same id.
 */
public interface HlsSegmentIdGenerator {

    String onSegmentId(String segment, long sequence, String streamUrl, String masterPlaylistUrl);
}
