package q30.mobio.com.infinitydriverguide.vuforia;

/**
 * An AR session step that failed.
 */
public class SampleApplicationException extends Exception {

    public SampleApplicationException(String message) {
        super(message);
    }
}
