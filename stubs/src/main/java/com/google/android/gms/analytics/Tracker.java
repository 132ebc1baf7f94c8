// Stand-in for Google Analytics' Tracker (its implementation is not served): takes the app's hits and does nothing with them.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * There is no analytics server here, so hits and settings go nowhere.
 */
public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
