package com.galvilor.core.p2p;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Segments requested from peers, each with the peers asked for it. An entry with no peer is
 * pending: wanted, but no peer asked yet. Both count as requesting.
 */
public class RequestTracker<T> {

    private final Map<T, List<String>> requests = new ConcurrentHashMap<>();

    public void add(T id, String peerId) {
        List<String> list = requests.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(peerId)) list.add(peerId);
    }

    public void addPending(T id) {
        requests.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
    }

    public boolean isPending(T id) {
        List<String> list = requests.get(id);
        return list != null && list.isEmpty();
    }

    public boolean isRequesting(T id) {
        return requests.containsKey(id);
    }

    public int peerCount(T id) {
        List<String> list = requests.get(id);
        return list == null ? 0 : list.size();
    }

    public String getPeerId(T id) {
        List<String> list = requests.get(id);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public void remove(T id) {
        requests.remove(id);
    }

    public void removePeer(T id, String peerId) {
        List<String> list = requests.get(id);
        if (list != null) list.remove(peerId);
    }

    /**
     * Takes a peer off every request it was asked for; requests left with no peer are dropped.
     */
    public void removePeerFromAll(String peerId) {
        for (Map.Entry<T, List<String>> entry : requests.entrySet()) {
            if (entry.getValue().remove(peerId) && entry.getValue().isEmpty()) {
                requests.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    public void clear() {
        requests.clear();
    }
}
