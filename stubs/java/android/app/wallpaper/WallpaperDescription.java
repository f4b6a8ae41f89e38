// Stand-in for the framework's WallpaperDescription (Android 16), which the SDK 35 android-all jar
// lacks: Robolectric 4.18.1's ShadowWallpaperManager names it in its members, so WallpaperManager
// cannot load without it. The app itself never makes one.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    /** The crop hints per screen (none). */
    public SparseArray<Rect> getCropHints() {
        // Always empty; the framework's returns its stored hints.
        return new SparseArray<>();
    }
}
