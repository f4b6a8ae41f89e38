/*
 * Lays out children in wrapping rows inside a width the parent fixes. onMeasure and onLayout both
 * run placeChildren. The measuring pass sums the row heights into the view's height. The layout
 * pass repeats the same wrapping on the sizes already measured, so onLayout depends on an earlier
 * onMeasure at the same width.
 */
package com.eldavan.wallpapers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line when the next one does not fit.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = placeChildren(width, widthMeasureSpec, heightMeasureSpec, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The specs are read only while measuring, so 0 is passed here; right - left is the width
        // the parent granted.
        placeChildren(right - left, 0, 0, true);
    }

    /**
     * Measures (or lays out) the children in wrapping lines and returns the height they take.
     */
    private int placeChildren(int width, int widthMeasureSpec, int heightMeasureSpec, boolean layout) {
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space at all, while INVISIBLE ones still occupy theirs.
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!layout) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Only a child that overflows and is not first on its row wraps, so a child wider than
            // the row gets a row of its own. Example: usable width 300 and children 120 wide: the
            // third starts at x 240, 240 + 120 = 360 > 300, so it moves to y = the first row's
            // height.
            if (x + childWidth > maxRight && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + childWidth, y + childHeight);
            }
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // With no visible children the result is just the top plus bottom padding.
        return y + lineHeight + getPaddingBottom();
    }
}
