// Stand-in for Firebase Remote Config's fetch-complete listener (shrunken name as the app calls it).
package com.google.firebase.remoteconfig;

import com.google.android.gms.internal.firebase_remote_config.zzep;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** Stores a successful fetch's result as the fetched (not yet active) config. */
public class j implements OnCompleteListener<zzep> {
    private final FirebaseRemoteConfig config;

    public j(FirebaseRemoteConfig config) {
        this.config = config;
    }

    @Override
    public void onComplete(Task<zzep> task) {
        if (task.isSuccessful()) config.d.zzb(task.getResult());
    }
}
