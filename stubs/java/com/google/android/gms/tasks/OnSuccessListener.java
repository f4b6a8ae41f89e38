// Stand-in for Play-services Tasks OnSuccessListener (as the app calls it).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
