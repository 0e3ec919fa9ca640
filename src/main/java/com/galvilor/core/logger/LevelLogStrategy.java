/*
 * Writes log lines to the Android log only when their priority reaches both the configured minimum
 * and DEBUG, and fills in a default tag when none is given.
 */
package com.galvilor.core.logger;

import android.util.Log;

import com.orhanobut.logger.LogStrategy;

public class LevelLogStrategy implements LogStrategy {

    private int minLevel;

    public LevelLogStrategy(int minLevel) {
        this.minLevel = minLevel;
    }

    @Override
    public void log(int priority, String tag, String message) {
        if (message == null) {
            throw new NullPointerException();
        }
        if (tag == null) {
            tag = "P2P";
        }
        // Both bounds apply. With minLevel VERBOSE (2), a VERBOSE line is still dropped because
        // DEBUG (3) is the floor.
        if (priority >= minLevel && priority >= Log.DEBUG) {
            Log.println(priority, tag, message);
        }
    }
}
