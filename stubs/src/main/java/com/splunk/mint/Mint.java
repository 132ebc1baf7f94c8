// Stand-in for Splunk Mint (library not served): crash reporting start-up, a no-op here.
package com.splunk.mint;

import android.content.Context;

/**
 * Crash reporting. There is no reporting service here, so starting a session does nothing.
 */
public class Mint {

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
