// Stand-in for Google Analytics (its implementation is not served): hands out trackers and keeps their hits in memory until dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One per process. Trackers queue their hits here; dispatchLocalHits sends them off, which here
 * means dropping them, as there is no analytics server.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void addHit(Map<String, String> hit) {
        mHits.add(hit);
    }

    public synchronized void dispatchLocalHits() {
        mHits.clear();
    }
}
