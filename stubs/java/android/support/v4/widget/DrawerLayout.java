// Stand-in for the support library's DrawerLayout.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * First child: the content. The child with layout_gravity start: the drawer, hidden while closed
 * and shown over a dimmed content while open; tapping the dimmed part closes it.
 */
public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** Opens the drawer. */
    public void e(View drawer) {
        // Opening and closing happen at once by changing visibility; the support DrawerLayout
        // slides the drawer with an animation and also opens it with an edge swipe, which this
        // stub has no handling for.
        if (!g(drawer)) {
            drawer.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    /** Closes the drawer. */
    public void f(View drawer) {
        if (g(drawer)) {
            drawer.setVisibility(GONE);
            if (listener != null) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    /** Whether the drawer is open. */
    public static boolean g(View drawer) {
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    /** The drawer child (layout_gravity start), or null; the drawer toggle uses it. */
    public View findDrawer() {
        for (int k = 0; k < getChildCount(); k++) {
            if (isDrawer(getChildAt(k))) {
                return getChildAt(k);
            }
        }
        return null;
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.LEFT) == Gravity.LEFT;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(GONE); // starts closed
            child.setClickable(true); // touches on the open drawer stay off the content
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (isDrawer(child)) {
            canvas.drawColor(0x99000000); // scrim over the content
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findDrawer();
        return g(drawer) && ev.getX() >= drawer.getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View drawer = findDrawer();
        if (!g(drawer)) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() >= drawer.getRight()) {
            f(drawer);
        }
        return true;
    }
}
