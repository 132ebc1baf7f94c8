// Stand-in for the Facebook SDK's LoginResult (Facebook sign-in service not reachable here): a successful sign-in's token.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A successful Facebook sign-in.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
