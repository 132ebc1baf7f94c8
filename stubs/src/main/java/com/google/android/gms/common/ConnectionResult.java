// Stand-in for Google Play services' ConnectionResult (the services app is not on this host): the outcome of reaching Play services.
package com.google.android.gms.common;

/**
 * Whether Play services could be reached. The stand-in always can, so SUCCESS is the only code.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
