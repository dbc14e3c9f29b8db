/*
 * Starts and stops the camera for an AR screen, turning a false result from CameraDevice into a
 * SampleApplicationException. The surface callbacks only log, and neither method keeps state.
 */
package q30.mobio.com.infinitydriverguide.vuforia;

import android.util.Log;

import com.vuforia.CameraDevice;

/**
 * The AR session of a screen: it runs the camera while tracking and stops it while paused.
 */
public class SampleApplicationSession {

    private static final String LOGTAG = "SampleApplicationSession";

    /**
     * Throws rather than returning false, so callers handle a camera that won't stop.
     */
    public void pauseAR() throws SampleApplicationException {
        if (!CameraDevice.getInstance().stop()) {
            throw new SampleApplicationException("Unable to stop the camera");
        }
    }

    public void resumeAR() throws SampleApplicationException {
        if (!CameraDevice.getInstance().start()) {
            throw new SampleApplicationException("Unable to start the camera");
        }
    }

    public void onSurfaceCreated() {
        Log.d(LOGTAG, "onSurfaceCreated");
    }

    public void onSurfaceChanged(int width, int height) {
        Log.d(LOGTAG, "onSurfaceChanged " + width + "x" + height);
    }
}
