// Stand-in for the support library's SharedElementCallback (shrunken: ad).
package android.support.v4.app;

import android.app.SharedElementCallback;
import android.view.View;

import java.util.List;
import java.util.Map;

public abstract class ad extends SharedElementCallback {
    /** onMapSharedElements. */
    public void a(List<String> names, Map<String, View> sharedElements) {}

    @Override
    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
        a(names, sharedElements);
    }
}
