/*
 * Feeds a messaging intent straight into MyFirebaseMessagingService and checks the notification it
 * posts. While the user is still in the app nothing is posted. After onUserLeaving, the
 * notification has the app title, the message text, the default sound, lights in the primary
 * color, and a tap that opens MainActivity. With the light and sound settings off, it has neither.
 * A third test runs the token-refresh service and checks that a token ends up stored.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends AppTestCase {

    @Test
    public void aMessageAfterTheUserLeftPostsTheNotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        MainActivity main = AppHost.start();
        deliver();
        // The main screen is in front, so the message posts nothing.
        assertEquals(0, notifications.size());

        // Tells the activity the user is leaving; the same message is then posted as a
        // notification.
        ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(main);
        deliver();
        Notification notification = notifications.getNotification(0);
        assertEquals(app.getString(R.string.app_name_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // Masking keeps only the lights bit, so other flags cannot affect the check.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, notification.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(app.getColor(R.color.myPrimaryColor), notification.ledARGB);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void withLightAndSoundOffTheNotificationHasNeither() {
        Application app = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_light", false).putBoolean("pref_key_sound", false).commit();
        // No activity was started here, so the message is posted as it was after the user left in
        // the first test.
        deliver();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertNull(notification.sound);
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void aTokenRefreshAsksForTheToken() {
        // The token-event intent runs the service once through startCommand.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.iid", 0)
                .getString("token", null));
    }

    private static void deliver() {
        // Each delivery builds and creates a new service instance and hands it one message intent
        // through startCommand.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "New photos");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
