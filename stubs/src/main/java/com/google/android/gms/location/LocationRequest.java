// Stand-in for Google Play services' LocationRequest (the services app is not on this host): how often and how exactly to locate.
package com.google.android.gms.location;

/**
 * The wanted power use and intervals of location updates. Low power is answered from the
 * network provider, any other priority from GPS.
 */
public class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    private int mPriority;
    private long mInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    /**
     * Android's location providers have no such bound, so it is not used.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
