// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose two
// callbacks the app overrides. Nothing delivers pushes here; a test or the start calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
