// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service FCM hands messages and new tokens to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push services. There is no FCM connection here: a run hands a message in by
 * calling onMessageReceived(new RemoteMessage(data)) on the service, and a token by calling
 * onNewToken(token).
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
