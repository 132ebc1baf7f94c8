// Stand-in for Twitter Kit's TwitterAuthConfig (library not served): the app's consumer key and secret.
package com.twitter.sdk.android.core;

/**
 * The app's Twitter consumer key and secret. The sign-in stand-in needs neither, so they are
 * not kept.
 */
public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
