// Stand-in for Twitter Kit's User model (library not served): the profile verifyCredentials answers with.
package com.twitter.sdk.android.core.models;

/**
 * A Twitter user's profile; only the display name is used.
 */
public class User {

    public final String name;

    public User(String name) {
        this.name = name;
    }
}
