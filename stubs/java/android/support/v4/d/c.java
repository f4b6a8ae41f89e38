// Stand-in for the support library's LocaleListCompat (shrunken: d.c).
package android.support.v4.d;

import android.os.LocaleList;

import java.util.Locale;

public class c {
    static LocaleList locales;

    /** The first locale of the last configuration given to a.a, or null. */
    public static Locale b() {
        return locales == null || locales.isEmpty() ? null : locales.get(0);
    }
}
