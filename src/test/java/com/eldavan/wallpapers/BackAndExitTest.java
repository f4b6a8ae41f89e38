/*
 * Checks how MainActivity handles Back. back() presses and then idles so that posted work runs.
 * pass() moves the main looper's clock forward, which crosses the two-second exit window without
 * real waiting. The rate dialog is reached by presetting the rateSetting counter cValue to 10
 * before start.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Back on the main screen: drawer, back stack, the double press to exit and the rate dialog.
 */
public class BackAndExitTest extends AppTestCase {

    private MainActivity main;

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backClosesTheDrawerPopsTheStackThenExitsOnASecondPressWithin2s() {
        main = AppHost.start();
        assertTrue(main.navigationDrawer.isDrawerOpen());
        back();
        assertFalse(main.navigationDrawer.isDrawerOpen());

        // The selection is expected to add one level, which the following Back removes without
        // showing any toast.
        main.navigationDrawer.selectItem(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.b().d());
        back();
        assertEquals(0, main.b().d());
        assertNull(lastToast());

        back();
        assertEquals(main.getString(R.string.exit_app), lastToast());
        // 2100 ms lies past the 2 s window, so the first press is forgotten and the next press
        // shows the toast again. The later 1500 ms lies inside the window, so the press after it
        // exits.
        pass(2100);
        ShadowToast.reset();
        back();
        assertEquals("the first press is forgotten after 2 s", main.getString(R.string.exit_app), lastToast());
        assertFalse(main.isFinishing());
        pass(1500);
        back();
        assertTrue(main.isFinishing());
        // After this exit, with no earlier value stored, cValue reads 2.
        assertEquals(2, main.getSharedPreferences("rateSetting", 0).getInt("cValue", 0));
    }

    @Test
    public void fromTheTenthExitTheRateDialogAsksAndStoresTheAnswer() {
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("rateSetting", 0);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] answers = {"rated", "donot", "later"};
        for (int i = 0; i < 3; i++) {
            // Each round starts from cleared preferences with cValue at 10. clear() also drops the
            // answer stored in the previous round, so the dialog appears again.
            rate.edit().clear().putInt("cValue", 10).commit();
            main = AppHost.start();
            back(); // closes the drawer
            ShadowAlertDialog.reset();
            // The first press arms the exit. The second would exit, but shows the dialog instead.
            back();
            back();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.pref_title_rateapp), shadowOf(dialog).getTitle().toString());
            assertFalse(main.isFinishing());

            // The rounds map buttons to answers in order: positive to rated, negative to donot,
            // neutral to later. Only the positive answer opens the store, and only later sets
            // laterValue to 0.
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(answers[i], rate.getBoolean(answers[i], false));
            if (i == 0) {
                assertEquals("market://details?id=com.eldavan.wallpapers",
                        shadowOf(main).getNextStartedActivity().getDataString());
            } else if (i == 2) {
                assertEquals(0, rate.getInt("laterValue", -1));
            }
            // With an answer stored, the next press leaves without asking
            ShadowAlertDialog.reset();
            back();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(main.isFinishing());
        }
    }
}
