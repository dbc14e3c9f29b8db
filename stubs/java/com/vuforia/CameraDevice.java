/*
 * Stand-in for the Vuforia AR engine's camera (com.vuforia.*, not served by any registry). It has
 * no real camera: whoever plays the camera (a test, the start) puts target names in front of it
 * with show() and takes them away with clear(). While the camera runs, Renderer.begin() reports
 * the targets in front of it as trackable results; while it is stopped, none.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class CameraDevice {

    private static final CameraDevice INSTANCE = new CameraDevice();

    private final List<String> inView = new ArrayList<>();
    private boolean started;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    /** Puts a target, by its name (e.g. "ac_1"), in front of the camera. */
    public synchronized void show(String targetName) {
        inView.add(targetName);
    }

    /** Takes every target away from the camera. */
    public synchronized void clear() {
        inView.clear();
    }

    synchronized List<String> targetsInView() {
        return started ? new ArrayList<>(inView) : new ArrayList<String>();
    }
}
