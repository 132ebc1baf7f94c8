// Stand-in for Google Play services' FusedLocationProviderApi (the services app is not on this host): hands on Android's own GPS or network location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location through a connected client, taken from Android's LocationManager: the last fix is the
 * newest of the enabled providers', and updates come from the network provider for low power,
 * else from GPS, on the main thread. Updates stop once the client is disconnected.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) throws SecurityException {
        LocationManager manager = locationManager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) throws SecurityException {
        final LocationManager manager = locationManager(client);
        String provider = request.getPriority() == LocationRequest.PRIORITY_LOW_POWER
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    removeLocationUpdates(client, listener);
                }
            }
        };
        mListeners.put(listener, androidListener);
        manager.requestLocationUpdates(provider, request.getInterval(), 0f, androidListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener androidListener = mListeners.remove(listener);
        if (androidListener != null) {
            locationManager(client).removeUpdates(androidListener);
        }
    }
}
