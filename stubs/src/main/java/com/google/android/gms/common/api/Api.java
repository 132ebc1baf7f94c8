// Stand-in for Google Play services' Api (the services app is not on this host): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

/**
 * An API a client can be built with; O is the type of the options it takes.
 */
public final class Api<O> {
}
