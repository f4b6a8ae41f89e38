// Stand-in for Firebase Instance ID (shrunken member names as the app calls them).
// Topics live in SharedPreferences "com.google.firebase.messaging" (String set "topics"),
// the token in SharedPreferences "com.google.firebase.iid" (String "token").
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class FirebaseInstanceId {
    private static final String TOPICS_PREFS = "com.google.firebase.messaging";
    private static final String TOPICS_KEY = "topics";
    private static final String TOKEN_PREFS = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /** Applies a topic operation: "S!topic" subscribes, "U!topic" unsubscribes. */
    public synchronized void a(String operation) {
        if (operation == null || operation.length() < 3 || operation.charAt(1) != '!') {
            throw new IllegalArgumentException("Invalid topic operation: " + operation);
        }
        char kind = operation.charAt(0);
        String topic = operation.substring(2);
        if (kind != 'S' && kind != 'U') throw new IllegalArgumentException("Invalid topic operation: " + operation);
        SharedPreferences prefs = prefs(TOPICS_PREFS);
        Set<String> topics = new HashSet<String>(prefs.getStringSet(TOPICS_KEY, new HashSet<String>()));
        if (kind == 'S') topics.add(topic);
        else topics.remove(topic);
        // The topic set is only stored on the device; the library also registers the change with
        // the server.
        prefs.edit().putStringSet(TOPICS_KEY, topics).commit();
    }

    /** The instance token: made once, then kept until the app data is cleared. */
    public synchronized String e() {
        SharedPreferences prefs = prefs(TOKEN_PREFS);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            // The library gets its tokens from the Firebase servers, but here the token is 48
            // random hex characters made on the device, 2 for each of the 24 bytes.
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            token = sb.toString();
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    private static SharedPreferences prefs(String name) {
        Application app = ActivityThread.currentApplication();
        if (app == null) throw new IllegalStateException("No application");
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
