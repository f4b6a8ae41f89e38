// Stand-in for the support library's NotificationCompat (shrunken: y); d is its Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class y {
    public static class d {
        private static final String CHANNEL = "default";
        private final Context context;
        private final Notification.Builder builder;
        /** The content intent. */
        public PendingIntent f;
        /** Fields set here directly (lights, flags) are carried into the built notification. */
        public Notification N = new Notification();

        public d(Context context) {
            this.context = context;
            this.builder = new Notification.Builder(context, CHANNEL);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Cancels the notification when tapped. */
        public d a() {
            builder.setAutoCancel(true);
            return this;
        }

        /** Sound. */
        public d a(Uri sound) {
            N.sound = sound;
            return this;
        }

        /** Builds the notification. */
        public Notification c() {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creates a channel with a fixed id, named after the app; the support builder built
            // from a context alone creates no channel.
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder.setContentIntent(f);
            Notification n = builder.build();
            n.sound = N.sound;
            n.ledARGB = N.ledARGB;
            n.ledOnMS = N.ledOnMS;
            n.ledOffMS = N.ledOffMS;
            n.flags |= N.flags;
            n.defaults |= N.defaults;
            return n;
        }
    }
}
