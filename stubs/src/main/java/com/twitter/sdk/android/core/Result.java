// Stand-in for Twitter Kit's Result (library not served): what a successful call hands back.
package com.twitter.sdk.android.core;

/**
 * The answer of a successful Twitter call, in {@link #data}.
 */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
