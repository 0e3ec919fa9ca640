/*
 * Shows the current time as hours and minutes in a text view and refreshes it on the shared app
 * handler while running. start draws the time at once and schedules tickRunnable, which redraws
 * and reposts itself every 59.9 seconds. stop clears the flag and removes the pending tick.
 */
package com.brivetor.player;

import android.view.View;
import android.widget.TextView;

import com.brivetor.core.AppContext;
import com.brivetor.utility.Utility;

import java.text.SimpleDateFormat;

// clock for tv player, update time every one minute
public class TimeView {
    private TextView timeText;

    public AppContext appContext;

    private SimpleDateFormat timeFormat;

    /**
     * Guards start and stop against repeated calls and tells tickRunnable whether to repost
     * itself.
     */
    public boolean running;

    public TimeView(AppContext pAppCtx, View pDateText) {
        appContext = pAppCtx;
        timeText = (TextView) pDateText;
        timeFormat = new SimpleDateFormat("HH:mm", Utility.mLocale);
    }

    public void updateTime() {
        timeText.setText(timeFormat.format(AppContext.getDate()));
    }

    public void start() {
        if (running == false) {
            running = true;
            updateTime();
            // Removing first ensures only one tick is queued on the handler.
            appContext.mHandler.removeCallbacks(tickRunnable);
            appContext.mHandler.postDelayed(tickRunnable, 59900L);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            appContext.mHandler.removeCallbacks(tickRunnable);
        }
    }

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            if (running) {
                appContext.mHandler.postDelayed(tickRunnable, 59900L);
            }
        }
    };
}
