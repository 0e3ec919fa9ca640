/*
 * A serializable holder of a peer's id and intermediator, with a no-arg constructor alongside the
 * three-argument one; toString shows only the id.
 */
package com.galvilor.core.tracking;

import java.io.Serializable;

class Peer implements Serializable {

    private String id;
    private String intermediator;

    public Peer(String id, String swarmId, String intermediator) {
        this.id = id;
        this.intermediator = intermediator;
    }

    public String getId() {
        return id;
    }

    public String getIntermediator() {
        return intermediator;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntermediator(String intermediator) {
        this.intermediator = intermediator;
    }

    /**
     * The no-arg constructor leaves both fields null until the setters run.
     */
    public Peer() {
    }

    @Override
    public String toString() {
        return "peer id " + getId();
    }

}
