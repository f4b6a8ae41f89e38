/*
 * Firebase instance-ID service; its single overridden callback only calls into FirebaseInstanceId
 * and stores nothing here.
 */
package com.eldavan.wallpapers;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void a() {

        // Get updated InstanceID token.
        FirebaseInstanceId.a().e();
    }
}
