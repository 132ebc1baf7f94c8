package com.solmeza.nozerobalance.controllers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the Google Analytics trackers, one per Target. It must be initialised
 * once (MainApplication does it in PROD only); until then getInstance throws
 * IllegalStateException, which the callers take as analytics being off.
 */
public final class AnalyticsTrackers {

    private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    /**
     * Creates the tracker for the target on first use and returns the same one afterwards.
     */
    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            // APP is the only target, tracked under the app's property id.
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID));
        }
        return mTrackers.get(target);
    }
}
