package com.galvilor.core.p2p;

/**
 * Lets the engine ask the player about playback. Values are in ms; negative means unknown.
 */
public abstract class PlayerInteractor {

    /** Media buffered ahead of the playhead. */
    public long onBufferedDuration() {
        return -1;
    }

    /** The playhead position. */
    public long onCurrentPosition() {
        return -1;
    }
}
