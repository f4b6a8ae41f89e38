// Stand-in for the support library's ActivityCompat (its transition helpers under their shrunken names).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat {
    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        // No API check; the library's starts without options below API 16.
        activity.startActivity(intent, options);
    }

    /** Postpones the enter transition. */
    public static void b(Activity activity) {
        activity.postponeEnterTransition();
    }

    /** Starts the postponed enter transition. */
    public static void c(Activity activity) {
        activity.startPostponedEnterTransition();
    }

    /** Sets the enter shared-element callback. */
    public static void a(Activity activity, ad callback) {
        activity.setEnterSharedElementCallback(callback);
    }

    /** Sets the exit shared-element callback. */
    public static void b(Activity activity, ad callback) {
        activity.setExitSharedElementCallback(callback);
    }
}
