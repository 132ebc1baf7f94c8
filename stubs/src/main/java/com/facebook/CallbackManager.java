// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in service not reachable here): takes the activity results meant for Facebook.
package com.facebook;

import android.content.Intent;

/**
 * Takes the activity results of Facebook's screens. Sign-ins here finish without a screen
 * (LoginManager tells its callback directly), so no result is ever Facebook's.
 */
public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * Returns whether the result was Facebook's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
