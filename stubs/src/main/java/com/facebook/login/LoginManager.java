// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in service not reachable here): a sign-in that completes with the account a run sets.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Facebook sign-in. There is no Facebook here, so a run says which account signs in with
 * {@link #setTestAccount}. A sign-in ends on the next turn of the main looper: the registered
 * callback gets onSuccess with a token for that account, or onCancel when none is set.
 */
public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();

    private static AccessToken sTestAccount;

    private FacebookCallback<LoginResult> mCallback;

    /**
     * The account the next sign-ins complete with; email may be null when the account shares
     * none.
     */
    public static void setTestAccount(String firstName, String lastName, String email) {
        String userId = String.valueOf((firstName + " " + lastName).hashCode() & 0x7fffffff);
        sTestAccount = new AccessToken(userId, firstName, lastName, email);
    }

    /**
     * Sign-ins are cancelled from now on, as when the user closes the login screen.
     */
    public static void clearTestAccount() {
        sTestAccount = null;
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * Replaces the callback earlier sign-ins registered.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * The callback in place when the sign-in ends is told, so it may be registered just after
     * this call.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken account = sTestAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) return;
                if (account != null) {
                    mCallback.onSuccess(new LoginResult(account));
                } else {
                    mCallback.onCancel();
                }
            }
        });
    }
}
