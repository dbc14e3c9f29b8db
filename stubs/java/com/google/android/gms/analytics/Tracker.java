/*
 * Stand-in for Google Play services analytics (not served by any registry): send() logs the
 * screen name of the hit (tag "Analytics") instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "screen " + screenName + " " + hit);
        System.out.println("Analytics: screen " + screenName);
    }
}
