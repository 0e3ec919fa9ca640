package com.galvilor.core.utils;

/**
 * Wraps a failure inside the engine for the error reporter.
 */
public class EngineException extends Exception {

    public EngineException(Throwable cause) {
        super(cause);
    }
}
