// Stand-in for Firebase's FirebaseMessagingService: a message started at it (action
// com.google.firebase.MESSAGING_EVENT, the message's fields as extras) reaches onMessageReceived, as Firebase
// delivers one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Runs on the main thread, whereas Firebase calls onMessageReceived on a background
            // thread.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
