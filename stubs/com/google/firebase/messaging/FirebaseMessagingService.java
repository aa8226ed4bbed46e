/*
 * Stand-in for Firebase Cloud Messaging's service, which can't be had here: a plain Service with
 * the two callbacks that PushService overrides. Nothing delivers tokens or messages to it; callers
 * invoke the callbacks directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
