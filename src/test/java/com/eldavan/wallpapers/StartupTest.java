/*
 * Runs a plain first start against the default bucket and checks what it leaves behind. That means
 * the renewed flag, English as the language, notifications on with newphotos subscribed, the album
 * menu, the first header image and an open drawer.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldavan.wallpapers.model.Album;
import com.eldavan.wallpapers.util.WallpaperStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

public class StartupTest extends AppTestCase {

    @Test
    public void firstRunStoresTheMenuAndOpensMainActivity() {
        MainActivity main = AppHost.start();
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(context.getSharedPreferences("Eldavan_Wallpapers", 0).getBoolean("renewed", false));
        assertEquals("en", context.getSharedPreferences("appLang", 0).getString("Language", null));
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(settings.getBoolean("pref_key_notification", false));
        Set<String> topics = context.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", null);
        assertTrue(topics.contains("newphotos"));

        // The albums are read back through WallpaperStore; the list must hold 18 entries, with the
        // Nature thumbnail folder at index 10.
        List<Album> albums = new WallpaperStore(context).getAlbums();
        assertEquals(18, albums.size());
        assertEquals("thumbnails/Nature/", albums.get(10).title);
        assertEquals("navigationheaderphoto/header.jpg",
                context.getSharedPreferences("navigationHeaderUrl", 0).getString("url", null));
        assertTrue(main.navigationDrawer.isDrawerOpen());
    }
}
