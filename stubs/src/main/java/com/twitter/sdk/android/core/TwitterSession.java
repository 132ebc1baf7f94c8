// Stand-in for Twitter Kit's TwitterSession (library not served): the signed-in Twitter account.
package com.twitter.sdk.android.core;

/**
 * The account a sign-in completed with. The account and email services answer from it.
 */
public class TwitterSession {

    private final String mName;
    private final String mEmail;

    public TwitterSession(String name, String email) {
        mName = name;
        mEmail = email;
    }

    /**
     * The account's display name, for example "Ann Lee".
     */
    public String getName() {
        return mName;
    }

    /**
     * The account's email, or null when it has none to share.
     */
    public String getEmail() {
        return mEmail;
    }
}
