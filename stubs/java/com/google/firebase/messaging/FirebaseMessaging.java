// Stand-in for Firebase Messaging (as the app calls it); topic state is kept by FirebaseInstanceId.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging extends a {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
        super(FirebaseInstanceId.a());
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        a(topic);
    }
}
