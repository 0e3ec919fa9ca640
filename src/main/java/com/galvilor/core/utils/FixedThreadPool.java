package com.galvilor.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's shared worker pool. Uploads may block a worker for a few seconds while they wait
 * for a segment, so the pool is sized for that. Threads are daemons.
 */
public class FixedThreadPool {

    private static final int THREADS = 12;
    private static volatile FixedThreadPool instance;

    private final ExecutorService executor;

    private FixedThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "p2p-pool-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static FixedThreadPool getInstance() {
        if (instance == null) {
            synchronized (FixedThreadPool.class) {
                if (instance == null) {
                    instance = new FixedThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
