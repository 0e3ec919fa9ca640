/*
 * Keeps the scheduler's channels in a concurrent map keyed by remote peer id, one channel per id,
 * so a later addPeer replaces the earlier one. The query methods scan the map when called,
 * filtering on each channel's connected flag or its availability, and return new lists the caller
 * may keep.
 */
package com.galvilor.core.p2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheduler's peers, by remote peer id.
 */
public class PeerManager {

    private final Map<String, DataChannel> peers = new ConcurrentHashMap<>();

    public void addPeer(String peerId, DataChannel dc) {
        peers.put(peerId, dc);
    }

    /**
     * Removes the peer only if it is still this channel.
     */
    public boolean removePeer(String peerId, DataChannel dc) {
        // The two-argument remove is atomic and matches on the channel too, so a stale channel
        // being torn down cannot evict a newer channel registered under the same id.
        return peers.remove(peerId, dc);
    }

    public DataChannel getPeer(String peerId) {
        return peerId == null ? null : peers.get(peerId);
    }

    public Collection<DataChannel> getPeers() {
        return peers.values();
    }

    public List<String> getPeerIds() {
        return new ArrayList<>(peers.keySet());
    }

    public int getPeerCount() {
        return peers.size();
    }

    public List<DataChannel> getConnectedPeers() {
        List<DataChannel> list = new ArrayList<>();
        for (DataChannel dc : peers.values()) {
            if (dc.connected) list.add(dc);
        }
        return list;
    }

    /**
     * Peers that can take a request now, in DataChannel order (by weight).
     */
    @SuppressWarnings("unchecked")
    public ArrayList<DataChannel> getIdlePeers() {
        ArrayList<DataChannel> list = new ArrayList<>();
        for (DataChannel dc : peers.values()) {
            if (dc.isAvailable()) list.add(dc);
        }
        // Relies on DataChannel being Comparable; the list is sorted in its natural order.
        Collections.sort(list);
        return list;
    }

    public boolean hasIdlePeers() {
        for (DataChannel dc : peers.values()) {
            if (dc.isAvailable()) return true;
        }
        return false;
    }

    public void clear() {
        peers.clear();
    }
}
