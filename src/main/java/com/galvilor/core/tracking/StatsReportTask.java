/*
 * A timer task that triggers one stats report on the tracker client each time it fires, logging a
 * marker when debug logging is on.
 */
package com.galvilor.core.tracking;

import com.galvilor.core.logger.LoggerUtil;
import com.orhanobut.logger.Logger;

import java.util.TimerTask;

class StatsReportTask extends TimerTask {

    final TrackerClient client;

    StatsReportTask(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (LoggerUtil.isDebug()) Logger.d("---stats report----");
        client.reportStats();

    }
}
