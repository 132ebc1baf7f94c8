// Stand-in for Twitter Kit's AccountService (library not served): verifyCredentials answers with the signed-in account's profile.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

/**
 * The account calls of a session: verifyCredentials gives the session's user.
 */
public class AccountService {

    private final TwitterSession mSession;

    public AccountService(TwitterSession session) {
        mSession = session;
    }

    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus) {
        return new Call<>(new User(mSession.getName()));
    }

    /**
     * A request not yet sent; enqueue answers on the main thread.
     */
    public static class Call<T> {

        private final T mAnswer;

        Call(T answer) {
            mAnswer = answer;
        }

        public void enqueue(final Callback<T> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.success(new Result<>(mAnswer));
                }
            });
        }
    }
}
