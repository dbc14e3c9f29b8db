package q30.mobio.com.infinitydriverguide.vuforia;

/**
 * A texture the AR renderer may be handed; this app draws none.
 */
public class Texture {
}
