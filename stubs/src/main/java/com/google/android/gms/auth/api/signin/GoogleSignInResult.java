// Stand-in for Google Sign-In's GoogleSignInResult (the services app is not on this host): the outcome of a sign-in.
package com.google.android.gms.auth.api.signin;

/**
 * A sign-in's outcome: successful when it has an account.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
