/*
 * Stand-in for the Vuforia AR engine's trackable result (not served by any registry).
 */
package com.vuforia;

public class TrackableResult {

    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
