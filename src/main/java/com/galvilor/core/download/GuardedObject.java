package com.galvilor.core.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands one result from a loader thread to the thread waiting for it, keyed by a string (the
 * segment id). A result fired before get() is kept, so get() then returns at once; fires for an
 * unknown or already fired key do nothing.
 */
public class GuardedObject<T> {

    private static final Map<String, GuardedObject<?>> guards = new ConcurrentHashMap<>();

    private final String key;
    private T response;
    private boolean done;

    private GuardedObject(String key) {
        this.key = key;
    }

    public static <T> GuardedObject<T> create(String key) {
        GuardedObject<T> guard = new GuardedObject<>(key);
        guards.put(key, guard);
        return guard;
    }

    /**
     * Waits up to timeout ms and returns the fired value, or null on timeout.
     */
    public synchronized T get(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        try {
            while (!done && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        guards.remove(key, this);
        return response;
    }

    public static void fireEvent(String key, Object value) {
        if (key == null) return;
        GuardedObject<?> guard = guards.get(key);
        if (guard != null) {
            guard.complete(value);
        }
    }

    /**
     * Forgets every key and releases their waiters with null.
     */
    public static void clear() {
        for (GuardedObject<?> guard : guards.values()) {
            guard.complete(null);
        }
        guards.clear();
    }

    @SuppressWarnings("unchecked")
    private synchronized void complete(Object value) {
        if (done) return;
        response = (T) value;
        done = true;
        notifyAll();
    }
}
