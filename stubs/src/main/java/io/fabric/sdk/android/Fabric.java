// Stand-in for Fabric (library not served): starts the kits it is given; the Twitter kit here needs no start-up.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits. The only kit used, Twitter's, works without being started, so nothing
 * is done.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
