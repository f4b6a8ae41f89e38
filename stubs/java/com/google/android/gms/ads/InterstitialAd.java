// Stand-in for Play-services Ads InterstitialAd: loading always succeeds locally; show() only uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        // Loading succeeds at once with no network request; the library loads the ad over the
        // network.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows nothing; the loaded ad is used up until the next loadAd. */
    public void show() {
        loaded = false;
    }
}
