/*
 * Stand-in for the Vuforia AR engine's frame state (not served by any registry): one trackable
 * result per target in front of the stand-in camera.
 */
package com.vuforia;

import java.util.List;

public class State {

    private final List<String> targets;

    State(List<String> targets) {
        this.targets = targets;
    }

    public int getNumTrackableResults() {
        return targets.size();
    }

    public TrackableResult getTrackableResult(int idx) {
        return new TrackableResult(new Trackable(targets.get(idx)));
    }
}
