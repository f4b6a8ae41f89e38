// Stand-in for Play-services Ads AdSize.
package com.google.android.gms.ads;

public class AdSize {
    static final int FULL_WIDTH = -1;

    /** Full width x 50dp. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
