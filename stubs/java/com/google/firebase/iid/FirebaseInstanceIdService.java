// Stand-in for Firebase Instance ID's token-refresh service (shrunken member names as the app calls them).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** An Intent with action "com.google.firebase.INSTANCE_ID_EVENT" calls a() (token refresh). */
public class FirebaseInstanceIdService extends Service {
    private static final String ACTION = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Token refresh hook for subclasses. */
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) a();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
