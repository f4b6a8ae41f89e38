// Stand-in for the support library's ViewCompat.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void setTransitionName(View view, String name) {
        view.setTransitionName(name);
    }

    /** getTransitionName. */
    public static String o(View view) {
        return view.getTransitionName();
    }
}
