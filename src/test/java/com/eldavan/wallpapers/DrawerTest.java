/*
 * Checks the MainActivity navigation drawer. It covers the rows, their icons and selection, what
 * each row opens, and whether the drawer opens by itself at start. It also covers a header image
 * whose download completes after the activity has been destroyed. gridHeader and hasText read the
 * screen to tell which content the container shows.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.eldavan.wallpapers.app.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DrawerTest extends AppTestCase {

    @Test
    public void rowsWithIconsAndHeaderSelectingShowsTheRowsScreen() throws Exception {
        MainActivity main = AppHost.start();
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        View header = main.findViewById(R.id.nav_header_container);
        // The header key answers 403 unsigned; the presigned retry brings the image
        AppHost.waitFor("the header image", () -> header.getBackground() instanceof BitmapDrawable);

        List<String> titles = new ArrayList<>();
        // A row with no R.id.title, such as the divider, is recorded as "-", so the expected
        // string fixes both the row order and where the divider sits.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.title);
            titles.add(title == null ? "-" : title.getText().toString());
        }
        assertEquals("[Favorites, Recently added, Abstract, Animals, Art, Celebrations, Cities, Flowers,"
                + " Food & Drink, Love, Nature, Objects, Sport, Universe, -, Settings, Rate, Share]", titles.toString());
        // Rows 0, 1, 10, 15, 16 and 17 are Favorites, Recently added, Nature, Settings, Rate and
        // Share. Each icon is checked against the resource it was created from.
        int[] rows = {0, 1, 10, 15, 16, 17};
        int[] icons = {R.drawable.star_border_disabled2, R.drawable.menu_new, R.drawable.menu_nature,
                R.drawable.ic_settings, R.drawable.ic_star_rate, R.drawable.ic_share};
        for (int i = 0; i < rows.length; i++) {
            ImageView icon = drawer.getChildAt(rows[i]).findViewById(R.id.nav_thumbnail);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Recently added is the row selected at start.
        assertTrue(drawer.getChildAt(1).isSelected());

        drawer.getChildAt(10).performClick();
        // Clicking Nature loads that album. The grid header turns to Nature, the drawer closes,
        // and the selection moves from row 1 to row 10.
        AppHost.waitFor("the Nature album", () -> "Nature".equals(gridHeader(main)));
        assertFalse(main.navigationDrawer.isDrawerOpen());
        assertTrue(drawer.getChildAt(10).isSelected());
        assertFalse(drawer.getChildAt(1).isSelected());

        drawer.getChildAt(15).performClick();
        // The settings screen is recognised by a "Clear cache" text inside the container.
        AppHost.waitFor("the settings screen", () -> hasText(main, "Clear cache"));

        drawer.getChildAt(16).performClick();
        // Rate starts the store intent directly. Share goes through a chooser started for result,
        // so it is read from the for-result queue.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.eldavan.wallpapers", store.getDataString());

        drawer.getChildAt(17).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.eldavan.wallpapers"));
    }

    @Test
    public void drawerOpensByItselfUntilTheUserHasOpenedIt() {
        MainActivity first = AppHost.start();
        assertTrue(first.navigationDrawer.isDrawerOpen());
        // Closing the drawer with Back does not count as learning it, so the second start opens it
        // again.
        first.onBackPressed();
        assertFalse(first.navigationDrawer.isDrawerOpen());
        MainActivity second = AppHost.start();
        assertTrue("not learned yet", second.navigationDrawer.isDrawerOpen());

        // The user opens it with the toolbar's menu icon
        second.onBackPressed();
        Toolbar toolbar = second.findViewById(R.id.toolbar_actionbar);
        // Clicks every ImageButton child of the toolbar. The menu icon is one of them, and the
        // test expects it to open the drawer and set navigation_drawer_learned, after which a
        // third start keeps the drawer shut.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(second.navigationDrawer.isDrawerOpen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("navigation_drawer_learned", false));
        assertFalse(AppHost.start().navigationDrawer.isDrawerOpen());
    }

    @Test
    public void aHeaderImageArrivingAfterTheAppIsLeftIsStillSet() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedREGION", 0).edit()
                .putBoolean("regionSetted_A", true).commit();
        AppHost.start();
        // The stored header now comes from a server that answers once the app is left
        byte[] image = Files.readAllBytes(new File(bucket.root, ServerConfig.bucketName + "/navigationheaderphoto/header.jpg").toPath());
        CountDownLatch left = new CountDownLatch(1);
        // With no executor set, the handler runs on the server's single dispatcher thread, so
        // every request waits on the latch in turn.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        slow.start();
        // Storing this URL under navigationHeaderUrl makes the next launch fetch the header from
        // the slow server.
        RuntimeEnvironment.getApplication().getSharedPreferences("navigationHeaderUrl", 0).edit()
                .putString("url", "http://localhost:" + slow.getAddress().getPort() + "/header.jpg").commit();
        try {
            ActivityController<MainActivity> main = AppHost.launch();
            View header = main.get().findViewById(R.id.nav_header_container);
            // The activity is paused, stopped and destroyed while the request is still held. Only
            // then is the response released, and the header view obtained earlier must still
            // receive its bitmap.
            main.pause().stop().destroy();
            left.countDown();
            AppHost.waitFor("the header image", () -> header.getBackground() instanceof BitmapDrawable);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            slow.stop(0);
        }
    }

    static String gridHeader(MainActivity main) {
        TextView header = main.findViewById(R.id.gridHeaderText);
        // Returns null when no view with gridHeaderText is present.
        return header == null ? null : header.getText().toString();
    }

    private static boolean hasText(MainActivity main, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Searches only below R.id.container. FIND_VIEWS_WITH_TEXT matches text that contains the
        // given string, ignoring case.
        main.findViewById(R.id.container).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }
}
