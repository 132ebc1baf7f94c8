// Stand-in for Google Play services' location LocationListener (the services app is not on this host): receives fused location fixes.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told each new location fix.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
