// Stand-in for Twitter Kit's TwitterException (library not served): why a sign-in or a request failed.
package com.twitter.sdk.android.core;

/**
 * A failed Twitter sign-in or request.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
