// Stand-in for the design library's AppBarLayout: a vertical LinearLayout with offset listeners
// (c.a(verticalOffset)), told of its offset by dispatchOffsetUpdates.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends android.widget.LinearLayout {

    private final List<c> listeners = new ArrayList<>();

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds an offset listener. */
    public void a(c listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void dispatchOffsetUpdates(int offset) {
        for (c listener : new ArrayList<>(listeners)) listener.a(offset);
    }

    /** Offset listener. */
    public interface c {
        void a(int verticalOffset);
    }

    /**
     * Empty: unlike the library's, this Behavior moves nothing on nested scrolls.
     */
    public static class Behavior extends CoordinatorLayout.Behavior {
    }
}
