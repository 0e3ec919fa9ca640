package com.galvilor.core.segment;

import com.galvilor.core.p2p.LoaderCallback;

/**
 * Result of a segment load, from a peer or over HTTP.
 */
public interface SegmentLoaderCallback extends LoaderCallback {
}
