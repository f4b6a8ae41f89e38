// Stand-in for Play-services Ads MobileAds (no network; ads are local placeholders).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    private MobileAds() {
    }

    /** Remembers the app id; nothing is contacted. */
    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
