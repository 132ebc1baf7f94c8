// Stand-in for Firebase Analytics: the per-process analytics instance; there is no Firebase backend here, so it records nothing.
package com.google.firebase.analytics;

import android.content.Context;

/**
 * One per process. Getting it is all the app does; with no Firebase backend here it sends
 * nothing.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
