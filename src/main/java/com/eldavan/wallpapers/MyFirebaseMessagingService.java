/*
 * Handles an incoming push message and, only when MainActivity.isForeground is false, posts one
 * notification that opens MainActivity. The title and text come from string resources, not from
 * the message payload. Sound and LED blinking are each switched on by a user preference.
 */
package com.eldavan.wallpapers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.y;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.c;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public final void a(c remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.a().size() > 0) {

        }

        // Build the notification payload on first access.
        if (remoteMessage.b == null && com.google.firebase.messaging.e.b(remoteMessage.a)) {
            remoteMessage.b = new c.a(remoteMessage.a, (byte) 0);
        }

        // While the activity is in the foreground nothing is posted, so the message has no visible
        // effect.
        if (MainActivity.isForeground){
        }else {
            Map<String, String> data = remoteMessage.a();
            String msg = data.get("message");

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once.
            // CLEAR_TOP brings an existing MainActivity to the top instead of stacking another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Both preferences default to false, so sound and light stay off until the user
            // enables them.
            Boolean pushLed = sharedPreferences.getBoolean("pref_key_light", false);
            Boolean pushSound = sharedPreferences.getBoolean("pref_key_sound", false);

            y.d mBuilder = new y.d(this)
                    .a(R.drawable.wallpaper_white)
                    .a(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .a(getString(R.string.app_name_title))
                    .b(getString(R.string.notification_message))
                    .a();

            mBuilder.f = pendingIntent;
            if (pushSound) {
                mBuilder.a(sound);
            }
            // мигание
            if (pushLed) {  //true or false
                // The LED uses the app's primary color and blinks one second on and one second
                // off; the durations are in milliseconds.
                int notificationColor = ContextCompat.getColor(getApplicationContext(), R.color.myPrimaryColor);
                mBuilder.N.ledARGB = notificationColor;
                mBuilder.N.ledOnMS = 1000;
                mBuilder.N.ledOffMS = 1000;
                // With both durations at 1000, the low bit of flags is set. The else branch clears
                // that bit with -2 (every bit but the lowest) and would run only if a duration
                // were zero.
                if (mBuilder.N.ledOnMS != 0 && mBuilder.N.ledOffMS != 0) {
                    mBuilder.N.flags |= 1;
                } else {
                    mBuilder.N.flags &= -2;
                }
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed ID of 0 means each new message replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0 /* ID of notification */, mBuilder.c());
        }
    }
}
