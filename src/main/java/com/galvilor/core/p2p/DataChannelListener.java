package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Link-level events of a DataChannel, for the side that owns the links (the tracker client).
 */
public interface DataChannelListener {

    void onDataChannelOpen(DataChannel dc);

    void onDataChannelMetaData(DataChannel dc, JSONArray field);

    void onDataChannelSignal(DataChannel dc, JSONObject data);

    void onDataChannelFail(DataChannel dc, boolean fatal);

    void onDataChannelClose(DataChannel dc, boolean fatal);

    void onDataChannelGetPeers(DataChannel dc);

    void onDataChannelPeers(DataChannel dc, JSONArray peers);

    void onDataChannelPeerSignal(DataChannel dc, String action, String toPeerId, String fromPeerId, JSONObject data, String reason, boolean fatal);
}
