// Stand-in for the support library's AlertDialog under its real name (the same class as d).
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends d {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends d.a {
        public Builder(Context context) {
            super(context);
        }
    }
}
