/*
 * Stand-in for the Vuforia AR engine's video background settings (not served by any registry):
 * the stand-in camera is never mirrored.
 */
package com.vuforia;

public class VideoBackgroundConfig {

    public int getReflection() {
        return 0;
    }
}
