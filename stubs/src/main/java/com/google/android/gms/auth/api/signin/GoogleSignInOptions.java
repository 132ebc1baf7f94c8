// Stand-in for Google Sign-In's GoogleSignInOptions (the services app is not on this host): what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

/**
 * What a sign-in asks for. The stand-in's accounts always come with their email, so asking for
 * it changes nothing.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
