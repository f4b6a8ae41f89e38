// Stand-in for the support library's PreferenceManager under its real name (the same class as j).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager extends j {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return a(context);
    }
}
