/*
 * Checks that after the system language changes, the main, detail and full-screen screens each
 * show a restart dialog on resume that cannot be cancelled. Its OK button must start
 * SplashActivity and finish that screen. The helpers build each next screen from the intent the
 * previous one started and pause the one left behind, so all three controllers stay alive and can
 * each be resumed after the change.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * A system language that maps to another content language than the stored one brings the
 * restart dialog on the main, detail and full-screen screens.
 */
public class LanguageChangeTest extends AppTestCase {

    /** Taps the first photo of the shown grid (drawer closed) and opens the detail screen it asks for. */
    static ActivityController<ImageDetailActivity> openDetail(ActivityController<MainActivity> main) {
        RecyclerView grid = main.get().findViewById(R.id.grid_view);
        AppHost.waitFor("the thumbnails", () -> AppHost.thumbnailsShown(grid));
        // The card in child 1 of the grid is the one clicked.
        View photo = grid.getChildAt(1).findViewById(R.id.card_view);
        photo.performClick();
        // Runs the click's posted work so the detail intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Building the detail screen from the intent does not pause the main screen, so it is
        // paused here.
        main.pause();
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup();
    }

    /** Taps the detail image (the tap layer over it) and opens the full-screen viewer. */
    static ActivityController<FullScreenViewActivity> openFullScreen(ActivityController<ImageDetailActivity> detail) {
        int position = detail.getIntent().getIntExtra("extra_starting_item_position", -1);
        ViewGroup pager = detail.get().findViewById(R.id.pager);
        // The page's image view has the start position as its view id. The tap layer is the next
        // child in the same parent.
        View image = pager.getChildAt(0).findViewById(position);
        ViewGroup box = (ViewGroup) image.getParent();
        box.getChildAt(box.indexOfChild(image) + 1).performClick();
        detail.pause();
        return Robolectric.buildActivity(FullScreenViewActivity.class,
                shadowOf(detail.get()).getNextStartedActivity()).setup();
    }

    @Test
    public void aNewSystemLanguageAsksToRestartAndOkRelaunchesTheApp() {
        ActivityController<MainActivity> main = AppHost.launch();
        main.get().onBackPressed(); // closes the drawer
        // A pause and resume with the language unchanged must show no dialog.
        main.pause().resume();
        assertNull("same language: no dialog", ShadowAlertDialog.getLatestAlertDialog());
        ActivityController<ImageDetailActivity> detail = openDetail(main);
        ActivityController<FullScreenViewActivity> full = openFullScreen(detail);

        // Adding the ru qualifier changes the system language. The loop resumes the screens from
        // the top one down, each checked on its own.
        RuntimeEnvironment.setQualifiers("+ru");
        for (ActivityController<? extends Activity> screen : Arrays.asList(full, detail, main)) {
            // Resetting first makes getLatestAlertDialog return only the dialog raised by this
            // screen's resume.
            ShadowAlertDialog.reset();
            screen.pause().resume();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reset_app),
                    shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent relaunch = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
        }
    }
}
