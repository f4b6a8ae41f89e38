/*
 * Keeps the app bar's position in translationY rather than in its layout, clamped between minus
 * its height and 0.
 */
package com.eldavan.wallpapers.widget;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * Moves the app bar with the content's scroll: it slides up as the content scrolls up, down to
 * its full height as the content returns to the top, and reports each offset to the app bar's
 * listeners.
 */
public class SmoothScrollBehavior extends AppBarLayout.Behavior {

    @Override
    public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dy) {
        AppBarLayout appBar = (AppBarLayout) child;
        // Example: height 150 and translation -100: dy 80 gives -180, clamped to -150; dy -30
        // gives -70.
        int offset = Math.max(-appBar.getHeight(), Math.min(0, (int) appBar.getTranslationY() - dy));
        // Layout is requested only when the translation actually changes, while the offset is
        // reported on every scroll event.
        if (offset != (int) appBar.getTranslationY()) {
            appBar.setTranslationY(offset);
            parent.requestLayout();
        }
        appBar.dispatchOffsetUpdates(offset);
    }
}
