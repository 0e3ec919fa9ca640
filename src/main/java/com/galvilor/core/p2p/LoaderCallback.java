package com.galvilor.core.p2p;

import java.io.IOException;

/**
 * Result of a load from a peer. fatal true means the transfer broke off (timeout, disconnect)
 * and may be resumed over HTTP; false means the peer answered without usable data.
 */
public interface LoaderCallback {

    void onResponse(byte[] data, String contentType) throws IOException;

    void onFailure(String segId, boolean fatal);
}
