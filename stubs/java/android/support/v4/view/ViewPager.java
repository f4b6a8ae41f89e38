// Stand-in for the support library's ViewPager.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.q;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one full-size page at a time. The adapter adds each page's fragment to the pager itself (as
 * the support adapter does, under the pager's id); the current page and its neighbours exist,
 * pages further away are removed. As in the support pager, pages are first made at the first
 * measure, after the activity has resumed. A horizontal drag or fling moves one page.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Page listener: a = page selected, b = scroll state changed. */
    public interface i {
        void a(int position);

        void b(int state);
    }

    /** The page listeners. */
    public List<i> d;

    private q adapter;
    private int current;
    private boolean measured;
    private final SparseArray<Object> items = new SparseArray<>();
    private final int touchSlop;
    private final int minFling;
    private VelocityTracker velocity;
    private float downX, downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(q adapter) {
        for (int k = items.size() - 1; k >= 0; k--) {
            drop(k);
        }
        this.adapter = adapter;
        current = 0;
        if (measured && adapter != null && adapter.c() > 0) {
            populate();
        }
        requestLayout();
    }

    /**
     * Unlike the support pager, this jump is never animated, and the selected and state callbacks
     * fire even when the position is already current; the support pager returns early in that case
     * without calling any listener.
     */
    public void setCurrentItem(int position) {
        if (adapter == null || adapter.c() == 0) {
            return;
        }
        current = Math.max(0, Math.min(position, adapter.c() - 1));
        if (measured) {
            populate();
        }
        dispatchState(SCROLL_STATE_SETTLING);
        if (d != null) {
            for (i listener : new ArrayList<>(d)) {
                listener.a(current);
            }
        }
        dispatchState(SCROLL_STATE_IDLE);
    }

    private void dispatchState(int state) {
        if (d != null) {
            for (i listener : new ArrayList<>(d)) {
                listener.b(state);
            }
        }
    }

    private void drop(int k) {
        adapter.destroyItem(this, items.keyAt(k), items.valueAt(k));
        items.removeAt(k);
    }

    /** Keeps the current page and its neighbours. */
    private void populate() {
        int count = adapter.c();
        for (int k = items.size() - 1; k >= 0; k--) {
            int p = items.keyAt(k);
            if (Math.abs(p - current) > 1 || p >= count) {
                drop(k);
            }
        }
        for (int p = Math.max(0, current - 1); p <= Math.min(count - 1, current + 1); p++) {
            if (items.get(p) == null) {
                items.put(p, adapter.instantiateItem(this, p));
            }
        }
        adapter.a(this, current, items.get(current));
        currentFirst();
        requestLayout();
        invalidate();
    }

    /** The page view of a position, or null. */
    private View pageView(int position) {
        Object item = items.get(position);
        for (int k = 0; item != null && k < getChildCount(); k++) {
            if (adapter.isViewFromObject(getChildAt(k), item)) {
                return getChildAt(k);
            }
        }
        return null;
    }

    /** Puts the current page first among the children, so lookups inside the pager find its views first. */
    private void currentFirst() {
        View shown = pageView(current);
        int index = indexOfChild(shown);
        if (index > 0) {
            detachViewFromParent(index);
            attachViewToParent(shown, 0, shown.getLayoutParams());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!measured) {
            measured = true;
            if (adapter != null && adapter.c() > 0) {
                populate();
            }
        }
        currentFirst();
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        int cw = MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(h - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int k = 0; k < getChildCount(); k++) {
            getChildAt(k).measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int k = 0; k < items.size(); k++) {
            View page = pageView(items.keyAt(k));
            if (page != null) {
                int left = getPaddingLeft() + (items.keyAt(k) - current) * width;
                page.layout(left, getPaddingTop(), left + page.getMeasuredWidth(), getPaddingTop() + page.getMeasuredHeight());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                startDrag();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null) {
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || velocity == null) {
            track(ev); // a down is normally tracked by onInterceptTouchEvent
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    for (int k = 0; k < getChildCount(); k++) {
                        // Dragging only shifts the children by translation, and no page-scrolled
                        // offsets are ever reported; the support pager scrolls itself and reports
                        // those offsets.
                        getChildAt(k).setTranslationX(dx);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    for (int k = 0; k < getChildCount(); k++) {
                        getChildAt(k).setTranslationX(0);
                    }
                    dragging = false;
                    int target = current;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(dx) > getWidth() / 3f || Math.abs(vx) > minFling)) {
                        // On release the page switches at once, with no settle animation as in the
                        // support pager.
                        target = current + ((dx != 0 ? dx : vx) < 0 ? 1 : -1);
                    }
                    if (target != current && target >= 0 && target < adapter.c()) {
                        setCurrentItem(target);
                    } else {
                        dispatchState(SCROLL_STATE_SETTLING);
                        dispatchState(SCROLL_STATE_IDLE);
                    }
                }
                velocity.recycle();
                velocity = null;
                return true;
            default:
                return true;
        }
    }

    private void startDrag() {
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        dispatchState(SCROLL_STATE_DRAGGING);
    }

    private void track(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
    }
}
