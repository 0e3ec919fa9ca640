package com.galvilor.core.utils;

import com.orhanobut.logger.Logger;

/**
 * Collects the engine's errors. There is no error service, so they are logged.
 */
public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(EngineException e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        Logger.e("engine error: %s", String.valueOf(cause));
    }

    public void reportError(EngineException e) {
        report(e);
    }

    public void reportRequestError(EngineException e) {
        report(e);
    }
}
