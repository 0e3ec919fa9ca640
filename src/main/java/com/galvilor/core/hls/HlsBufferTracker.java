/*
 * Segment scheduler that reports how much media is buffered ahead of playback. getBufferTime
 * starts from HlsPredictor's estimate and, when a player interactor is configured, asks the player
 * on P2pScheduler.handler's thread, waiting at most 100 ms for the answer; a non-negative answer
 * replaces the estimate. skipNextBuffer does nothing here and destroy only defers to the parent.
 */
package com.galvilor.core.hls;

import com.galvilor.core.abs.SegmentScheduler;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HlsBufferTracker extends SegmentScheduler {

    public HlsBufferTracker(P2pConfig p2pConfig, P2pStatisticsListener statisticsListener, boolean enablePDN) {
        super(p2pConfig, statisticsListener, enablePDN);
    }

    @Override
    public void skipNextBuffer() {
        // do nothing
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public long getBufferTime() {
        long bufferTime = HlsPredictor.getInstance().getAvailableDurationMs();
        Logger.i("HlsPredictor bufferTime: "+bufferTime);

        if (p2pConfig.getPlayerInteractor() != null) {
            // The interactor call is posted to the handler's thread instead of being made here,
            // and get blocks this thread until it has run or 100 ms have passed.
            FutureTask<Long> future = new FutureTask<>(new BufferTimeCallable(this));
            P2pScheduler.handler.post(future);
            long bufferTimeFromPlayer;
            try {
                bufferTimeFromPlayer = future.get(100, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
                // A timeout, an interrupt or an exception in the player all fall back to 6000 ms,
                // so the predictor's estimate is replaced by 6 s.
                bufferTimeFromPlayer = 6000;
            }

            // A negative answer keeps the predictor's estimate; for example -1 leaves bufferTime
            // as read at the start.
            if (bufferTimeFromPlayer >= 0) {
                bufferTime = bufferTimeFromPlayer;
                Logger.i("onBufferedDuration: "+bufferTime);
            }
        }
        return bufferTime;
    }
}
