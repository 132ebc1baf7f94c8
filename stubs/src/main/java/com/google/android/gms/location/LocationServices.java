// Stand-in for Google Play services' LocationServices (the services app is not on this host): the location API and its fused provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API to build a client with, and the fused location provider.
 */
public class LocationServices {

    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
