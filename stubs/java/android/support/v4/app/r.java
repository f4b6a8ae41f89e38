// Stand-in for the support library's FragmentTransaction (shrunken: r).
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentTransaction;

public class r {
    private final Activity activity;
    private final FragmentTransaction transaction;

    r(Activity activity) {
        this.activity = activity;
        this.transaction = activity.getFragmentManager().beginTransaction();
    }

    /** Shows the fragment in the activity's content container (id "container"), replacing what is there. */
    public r a(Fragment fragment) {
        int container = activity.getResources().getIdentifier("container", "id", activity.getPackageName());
        transaction.replace(container, fragment.host);
        return this;
    }

    /** Adds this transaction to the back stack. */
    public r a() {
        transaction.addToBackStack(null);
        return this;
    }

    /** Commits; the framework runs it when the main looper next runs. */
    public int c() {
        return transaction.commit();
    }
}
