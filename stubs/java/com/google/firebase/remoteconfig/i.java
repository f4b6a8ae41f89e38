// Stand-in for Firebase Remote Config's post-activation listener (shrunken name as the app calls it).
package com.google.firebase.remoteconfig;

import com.google.android.gms.internal.firebase_remote_config.zzep;
import com.google.android.gms.tasks.OnSuccessListener;

/** After activation the fetched config has been consumed, so it is cleared. */
public class i implements OnSuccessListener<zzep> {
    private final FirebaseRemoteConfig config;

    public i(FirebaseRemoteConfig config) {
        this.config = config;
    }

    @Override
    public void onSuccess(zzep activated) {
        config.d.zzb(null);
    }
}
