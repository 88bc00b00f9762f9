/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): the
 * Service base whose two callbacks the app overrides. Nothing delivers messages here; a caller
 * hands a RemoteMessage to onMessageReceived itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
