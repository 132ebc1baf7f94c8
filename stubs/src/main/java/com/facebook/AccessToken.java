// Stand-in for the Facebook SDK's AccessToken (Facebook sign-in service not reachable here): the signed-in account's token.
package com.facebook;

/**
 * The token of a signed-in account. Here it carries that account, so Graph requests made with it
 * answer for it.
 */
public class AccessToken {

    final String mUserId;
    final String mFirstName;
    final String mLastName;
    final String mEmail;

    public AccessToken(String userId, String firstName, String lastName, String email) {
        mUserId = userId;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
    }
}
