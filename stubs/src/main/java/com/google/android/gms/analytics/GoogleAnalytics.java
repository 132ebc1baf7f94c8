// Stand-in for Google Analytics (its implementation is not served): hands out trackers; there is no analytics service here.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One per process. There is no analytics server, so dispatching does nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
    }
}
