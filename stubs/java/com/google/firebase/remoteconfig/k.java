// Stand-in for Firebase Remote Config's post-fetch continuation (shrunken name as the app calls it).
package com.google.firebase.remoteconfig;

import com.google.android.gms.internal.firebase_remote_config.zzep;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

/** Turns a successful fetch into a completed Task<Void>. */
public final class k implements SuccessContinuation<zzep, Void> {
    public static final k a = new k();

    private k() {
    }

    @Override
    public Task<Void> then(zzep fetched) {
        Task<Void> done = new Task<Void>();
        done.setResult(null);
        return done;
    }
}
