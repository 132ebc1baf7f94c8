// Stand-in for Twitter Kit's Twitter kit class (library not served): the kit handed to Fabric, and the API client of a session.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

/**
 * The Twitter kit, set up with the app's keys, and the way to the API of a signed-in session.
 */
public class Twitter extends Kit {

    /**
     * The keys are not needed by the sign-in stand-in.
     */
    public Twitter(TwitterAuthConfig authConfig) {
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }
}
