// Stand-in for Play-services Ads AdView: loadAd shows a local grey "Ad" placeholder, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    /** Adds the placeholder at once (only once per view), then posts onAdLoaded to the main thread. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        if (getChildCount() == 0) {
            float density = getResources().getDisplayMetrics().density;
            int width = adSize.widthDp == AdSize.FULL_WIDTH
                    ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(adSize.widthDp * density);
            int height = Math.round(adSize.heightDp * density);
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
        // Every load reports success and onAdFailedToLoad is never called, whereas the library's
        // loads can fail and report an error code.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener l = listener;
                if (l != null) l.onAdLoaded();
            }
        });
    }
}
