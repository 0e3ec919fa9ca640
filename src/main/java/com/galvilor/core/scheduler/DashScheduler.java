package com.galvilor.core.scheduler;

import com.galvilor.core.abs.SegmentScheduler;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DashScheduler extends SegmentScheduler {

    /**
     * When true, the next getBufferTime() falls back to 10000 ms. skipNextBuffer() clears it for
     * one call only.
     */
    private boolean firstBuffer = true;

    public DashScheduler(P2pConfig config, P2pStatisticsListener listener, boolean enablePDN) {
        super(config, listener, enablePDN);
    }

    @Override
    public void skipNextBuffer() {
        firstBuffer = false;
    }

    @Override
    public long getBufferTime() {
        // With no interactor, this is 10000, or 0 after skipNextBuffer().
        long bufferTime = 0;
        if (firstBuffer) {
            bufferTime = 10000;
        }
        // Reset on every call, so one skipNextBuffer() affects only the next call.
        firstBuffer = true;

        if (config.getPlayerInteractor() != null) {
            FutureTask<Long> futureTask = new FutureTask<>(new BufferedDurationCallable(this));
            P2pScheduler.mainHandler.post(futureTask);

            // If the main thread doesn't answer within 100 ms or the call fails, 6000 is used. It
            // still overrides the fallback, since it is not negative.
            long duration = 6000;
            try {
                duration = futureTask.get(100, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
            // A negative duration from the player keeps the fallback value.
            if (duration >= 0) {
                Logger.i("onBufferedDuration: " + duration);
                bufferTime = duration;
            }
        }
        return bufferTime;
    }
}
