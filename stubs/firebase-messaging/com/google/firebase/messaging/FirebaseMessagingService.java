// Stands in for Firebase Cloud Messaging's FirebaseMessagingService: the service each push message is handed to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        // Messages are handed over by onMessageReceived; nothing binds to this service.
        return null;
    }
}
