// Stand-in for Twitter Kit's TwitterApiClient (library not served): the API calls made for one session.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

/**
 * Gives the services that answer for one signed-in session.
 */
public class TwitterApiClient {

    private final TwitterSession mSession;

    public TwitterApiClient(TwitterSession session) {
        mSession = session;
    }

    public AccountService getAccountService() {
        return new AccountService(mSession);
    }
}
