// Stand-in for Firebase Remote Config's internal config container (shrunken name as the app calls it).
package com.google.android.gms.internal.firebase_remote_config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An immutable set of config values (key -> string value). */
public class zzep {
    private final Map<String, String> values;

    public zzep(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
    }

    /** The values; equals() compares contents. */
    public Map<String, String> zzcr() {
        return values;
    }
}
