// Stand-in for Twitter Kit's TwitterAuthClient (library not served): signs in with the account a run sets, and gives its email.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Twitter sign-in. There is no Twitter here, so a run says which account signs in with
 * {@link #setTestAccount}; authorize then completes on the main thread with that account, or
 * fails as cancelled when none is set.
 */
public class TwitterAuthClient {

    private static TwitterSession sTestAccount;

    /**
     * The account the next sign-ins complete with: its display name ("Ann Lee") and its email,
     * null when it shares none.
     */
    public static void setTestAccount(String name, String email) {
        sTestAccount = new TwitterSession(name, email);
    }

    /**
     * Sign-ins fail from now on, as when the user cancels.
     */
    public static void clearTestAccount() {
        sTestAccount = null;
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession session = sTestAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    callback.success(new Result<>(session));
                } else {
                    callback.failure(new TwitterException("Sign-in cancelled: no account signed in."));
                }
            }
        });
    }

    /**
     * Answers on the main thread with the session's email, or fails when it has none.
     */
    public void requestEmail(final TwitterSession session, final Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session.getEmail() != null) {
                    callback.success(new Result<>(session.getEmail()));
                } else {
                    callback.failure(new TwitterException("The account shares no email."));
                }
            }
        });
    }

    /**
     * Sign-ins here finish without a sign-in screen, so no screen result comes back for them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
