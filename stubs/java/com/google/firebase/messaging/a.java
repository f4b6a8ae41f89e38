// Stand-in for Firebase Messaging's topic client (shrunken member names as the app calls them).
package com.google.firebase.messaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.regex.Pattern;

public class a {
    /** Allowed topic names. */
    public static final Pattern a = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public final FirebaseInstanceId b;

    a(FirebaseInstanceId instanceId) {
        b = instanceId;
    }

    /** The one messaging instance (same object as FirebaseMessaging.getInstance()). */
    public static a a() {
        return FirebaseMessaging.getInstance();
    }

    /** Subscribes to a topic. */
    public void a(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            Log.w("FirebaseMessaging", "Format /topics/topic-name is deprecated. Only 'topic-name' should be used in subscribeToTopic.");
            topic = topic.substring(8);
        }
        if (topic == null || !a.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}");
        }
        b.a("S!" + topic);
    }
}
