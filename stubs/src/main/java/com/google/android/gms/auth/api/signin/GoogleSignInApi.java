// Stand-in for Google Sign-In's GoogleSignInApi (the services app is not on this host): a sign-in that completes with the account a run sets.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in. The app starts the sign-in screen's intent for a result and reads the result
 * back with getSignInResultFromIntent. There is no sign-in screen here: a run says which account
 * signs in with {@link #setTestAccount} and then delivers the screen's result; the result holds
 * that account, or fails when none is set.
 */
public class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInAccount sTestAccount;

    /**
     * The account the next sign-ins complete with; email may be null.
     */
    public static void setTestAccount(String givenName, String familyName, String email) {
        sTestAccount = new GoogleSignInAccount(givenName, familyName, email);
    }

    /**
     * Sign-ins fail from now on, as when the user cancels.
     */
    public static void clearTestAccount() {
        sTestAccount = null;
    }

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(sTestAccount);
    }
}
