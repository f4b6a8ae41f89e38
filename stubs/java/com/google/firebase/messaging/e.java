// Stand-in for a Firebase Messaging helper (shrunken name as the app calls it).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class e {
    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private e() {
    }

    /** True when the extras carry a notification part (keys starting with "gcm.notification."). */
    public static boolean b(Bundle extras) {
        if (extras == null) return false;
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) return true;
        }
        return false;
    }
}
