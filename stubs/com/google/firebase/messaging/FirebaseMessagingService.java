// Stand-in for Firebase Cloud Messaging (not served): the service that receives pushes. With no
// push server, a push reaches it as a started intent: the intent's extras become the message's
// data and go to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
        Log.i("FirebaseMessaging", "message received: " + message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
