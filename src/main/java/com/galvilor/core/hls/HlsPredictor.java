/*
 * Process-wide singleton that estimates buffered playback time: segment durations added since the
 * last reset are counted down against the wall-clock time elapsed since that reset. Callers add
 * durations in seconds or milliseconds and read what remains; a read after the budget has run out
 * resets the counter.
 */
package com.galvilor.core.hls;

import com.orhanobut.logger.Logger;

/**
 * 用于HLS精确预警预测
 *
 */
public class HlsPredictor {

    private static volatile HlsPredictor instance = null;

    private HlsPredictor(){}

    /**
     * Double-checked locking on the volatile field creates exactly one instance even when threads
     * race on the first call.
     */
    public static HlsPredictor getInstance() {
        if (instance == null) {
            synchronized (HlsPredictor.class) {
                if (instance == null) {
                    instance = new HlsPredictor();
                }
            }
        }
        return instance;
    }

    private long resetTimeMs = 0;  // 记录预警预测起始的时间
    private long durationMs = 0;   // 预警预测的时长

    public void addDuration(float segDuration) {
        // Seconds are scaled to milliseconds and truncated, so 2.5f adds 2500.
        durationMs += Float.valueOf(segDuration * 1000).longValue();
    }

    public void addDurationMs(long segDuration) {
        durationMs += segDuration;
    }

    public float getAvailableDuration() {
        return Double.valueOf((double)(getAvailableDurationMs()) / 1000).floatValue();
    }

    public long getAvailableDurationMs() {
        // Example: 10000 ms added and 4000 ms elapsed gives 6000, returned as 7000 with the fixed
        // 1000 ms margin; once more than 10000 ms have elapsed, state is reset and 0 returned.
        long time = System.currentTimeMillis() - resetTimeMs;
        time = durationMs - time;
        if (time < 0) {
            reset();
            return 0;
        }
        return time+1000;
    }

    public void reset() {
        Logger.i("HlsPredictor reset");
        resetTimeMs = System.currentTimeMillis();
        durationMs = 0;
    }

}
