// Stand-in for the Facebook SDK's GraphRequest (Facebook sign-in service not reachable here): the "me" request, answered from the signed-in account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request for the signed-in user ("me"). It answers on the main thread with the
 * fields asked for in the "fields" parameter (id and name when none are asked) that the token's
 * account has: id, name, first_name, last_name, email.
 */
public class GraphRequest {

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = mParameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                Object value = fieldValue(field.trim());
                if (value != null) me.put(field.trim(), value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private Object fieldValue(String field) {
        switch (field) {
            case "id":
                return mToken.mUserId;
            case "name":
                return mToken.mFirstName + " " + mToken.mLastName;
            case "first_name":
                return mToken.mFirstName;
            case "last_name":
                return mToken.mLastName;
            case "email":
                return mToken.mEmail;
            default:
                return null;
        }
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
