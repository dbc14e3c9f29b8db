/*
 * Holds one lazily created Google Analytics tracker per TrackerName, cached for the application's
 * lifetime.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: it holds the analytics trackers that the screens report to.
 */
public class MyApplication extends Application {

    private static final String PROPERTY_ID = "idg-app";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so the contains-then-put step is atomic and concurrent callers get one shared
     * tracker per name.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return trackers.get(trackerName);
    }
}
