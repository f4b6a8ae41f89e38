// Stand-in for Firebase Messaging's RemoteMessage (shrunken member names as the app calls them).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class c {
    /** The raw message extras. */
    public Bundle a;
    /** The notification part; the caller builds it on first access. */
    public a b;
    private Map<String, String> data;

    public c(Bundle extras) {
        a = extras != null ? extras : new Bundle();
    }

    /** Data entries: extras other than notification keys and the reserved "google."/"gcm." keys, "from", "message_type", "collapse_key". */
    public Map<String, String> a() {
        if (data == null) {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : a.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) continue;
                Object value = a.get(key);
                if (value != null) map.put(key, String.valueOf(value));
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification part of a message ("gcm.notification.title" / "gcm.notification.body"). */
    public static class a {
        private final String title;
        private final String body;

        public a(Bundle extras, byte unused) {
            title = extras.getString(e.NOTIFICATION_PREFIX + "title");
            body = extras.getString(e.NOTIFICATION_PREFIX + "body");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
