// Stand-in for the support library's ConfigurationCompat (shrunken: d.a).
package android.support.v4.d;

import android.content.res.Configuration;

public class a {
    /** Takes the configuration's locales; c.b() then gives the first. */
    public static void a(Configuration configuration) {
        c.locales = configuration.getLocales();
    }
}
