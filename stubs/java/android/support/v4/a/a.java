// Stand-in for the support library's ContextCompat (shrunken: a.a).
package android.support.v4.a;

import android.content.Context;

public class a {
    /** getColor. */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
