/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * with only the members the app overrides. What would come from Firebase arrives as an intent
 * with action com.google.firebase.MESSAGING_EVENT started on the service: extra "token" reports
 * a new token, "message_type" "deleted_messages" reports dropped messages, anything else is a
 * message whose extras make the RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            if (intent.hasExtra("token")) onNewToken(intent.getStringExtra("token"));
            else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) onDeletedMessages();
            else onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
