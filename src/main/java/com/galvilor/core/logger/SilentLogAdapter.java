/*
 * Swallows every log call by reporting no priority and tag as loggable.
 */
package com.galvilor.core.logger;

import com.orhanobut.logger.AndroidLogAdapter;

final class SilentLogAdapter extends AndroidLogAdapter {

    @Override
    public boolean isLoggable(int priority, String tag) {
        return false;
    }
}
