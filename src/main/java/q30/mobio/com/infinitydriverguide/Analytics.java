package q30.mobio.com.infinitydriverguide;

/**
 * Declared as a field of the screens that report to analytics; they report through
 * MyApplication's tracker.
 */
public class Analytics {
}
