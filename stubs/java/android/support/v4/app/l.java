// Stand-in for the support library's FragmentManager (shrunken: l).
package android.support.v4.app;

import android.app.Activity;

public class l {
    final Activity activity;

    l(Activity activity) {
        this.activity = activity;
    }

    /** Begins a transaction. */
    public r a() {
        return new r(activity);
    }

    /** Pops the back stack (when the main looper next runs). */
    public void b() {
        activity.getFragmentManager().popBackStack();
    }

    /** The back-stack entry count. */
    public int d() {
        return activity.getFragmentManager().getBackStackEntryCount();
    }
}
