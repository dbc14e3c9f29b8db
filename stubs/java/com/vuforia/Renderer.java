/*
 * Stand-in for the Vuforia AR engine's renderer (com.vuforia.*, not served by any registry).
 * begin() gives the state of this frame: the targets in front of the running stand-in camera.
 * It draws nothing.
 */
package com.vuforia;

public class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private final VideoBackgroundConfig config = new VideoBackgroundConfig();

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public State begin() {
        return new State(CameraDevice.getInstance().targetsInView());
    }

    public void drawVideoBackground() {
    }

    public void end() {
    }

    public VideoBackgroundConfig getVideoBackgroundConfig() {
        return config;
    }
}
