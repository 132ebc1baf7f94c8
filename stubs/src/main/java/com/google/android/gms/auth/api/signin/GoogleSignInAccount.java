// Stand-in for Google Sign-In's GoogleSignInAccount (the services app is not on this host): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

/**
 * The Google account a sign-in completed with.
 */
public class GoogleSignInAccount {

    private final String mGivenName;
    private final String mFamilyName;
    private final String mEmail;

    GoogleSignInAccount(String givenName, String familyName, String email) {
        mGivenName = givenName;
        mFamilyName = familyName;
        mEmail = email;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getEmail() {
        return mEmail;
    }
}
