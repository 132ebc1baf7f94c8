// Stand-in for Twitter Kit's Callback (library not served): receives the outcome of a sign-in or a request.
package com.twitter.sdk.android.core;

/**
 * Told on the main thread whether a Twitter sign-in or request succeeded.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
