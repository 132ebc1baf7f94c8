// Stand-in for the Facebook SDK's FacebookCallback (Facebook sign-in service not reachable here): told how a Facebook sign-in ended.
package com.facebook;

/**
 * Told on the main thread whether a sign-in succeeded, was cancelled or failed.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
