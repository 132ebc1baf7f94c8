// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message and its data; a run builds one from a map to hand in as FCM would.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * One push message: its key/value data.
 */
public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
