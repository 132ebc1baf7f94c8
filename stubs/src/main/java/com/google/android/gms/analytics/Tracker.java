// Stand-in for Google Analytics' Tracker (its implementation is not served): queues hits with its tracking id and current screen.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Each hit gets the id and the current screen name and waits in
 * {@link GoogleAnalytics} until dispatched.
 */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    /**
     * There is no advertising id on this host, so none is collected.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mAnalytics.addHit(hit);
    }
}
