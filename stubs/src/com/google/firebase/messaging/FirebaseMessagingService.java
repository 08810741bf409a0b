// Stand-in for Firebase Cloud Messaging's service, which no registry here serves. Nothing delivers
// messages: a test or the launcher calls onMessageReceived and onNewToken as the host would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
