/*
 * Opens the sky photo's detail page and presses its set-wallpaper button, found through the tag
 * setWallpaper0 in the pager. On success the test reads the chooser the activity started for
 * result and decodes only the bounds of the cached JPEG to check its size. On failure it deletes
 * the full image, or points the storage endpoint at a closed port, and checks which toast appears.
 * openSky drains the earlier started activities first, so later reads see only what the button
 * started.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.ServerConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * "Set as wallpaper" on the detail page loads the full image (403, then a presigned URL),
 * writes it at screen size to the cache and opens the "set as" chooser.
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SetWallpaperTest extends AppTestCase {

    @Test
    public void setWritesTheScreenSizedJpegAndOpensTheChooser() throws Exception {
        ImageDetailActivity detail = openSky();
        View set = setButton(detail);
        set.performClick();
        // peek leaves the intent in the queue, so the get call below still returns it.
        AppHost.waitFor("the chooser", () -> shadowOf(detail).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult chooser = shadowOf(detail).getNextStartedActivityForResult();
        // Request code 102 marks the wallpaper chooser; SettingsTest expects 100 and 101 for
        // feedback and recommend.
        assertEquals(102, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Set as", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attached data must point at tmp-wallpaper.jpg inside the "temp" cache folder.
        File file = new File(AppController.getCacheFile(detail, "temp"), "tmp-wallpaper.jpg");
        assertEquals(file.getPath(), attach.getData().getPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds only the width and height are read, and no pixels are decoded.
        size.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(file.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(960, size.outWidth); // a square of the screen's longer side (540 x 960)
        assertEquals(960, size.outHeight);
        // The latest dialog must no longer be showing once the chooser is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadFailuresShowAToast() {
        ImageDetailActivity detail = openSky();
        // The full image is missing: the presigned retry answers 404
        new File(bucket.root, ServerConfig.bucketName + "/original/p1#New#sky_#CC-BY#BY-Ann#URL-https+cl++2sl+example.org"
                + "#TAGS-blue+sea.jpg").delete();
        setButton(detail).performClick();
        // The presigned retry answers 404, and that must surface as msg_fetch_error.
        AppHost.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(detail.getString(R.string.msg_fetch_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // No answer from the storage at all
        ShadowToast.reset();
        // Port 1 on localhost is expected to refuse the connection, so no HTTP answer arrives and
        // msg_retrieving_error is expected instead.
        System.setProperty("storage.endpoint", "http://localhost:1");
        setButton(detail).performClick();
        AppHost.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(detail.getString(R.string.msg_retrieving_error), ShadowToast.getTextOfLatestToast());
        // A failed load must start no chooser.
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
    }

    private ImageDetailActivity openSky() {
        DetailPagerTest.sameDate(bucket.root);
        MainActivity main = AppHost.start();
        main.onBackPressed();
        ImageDetailActivity detail = DetailPagerTest.open(main, main.findViewById(R.id.grid_view), "sky");
        // Each getNext call removes one queued intent, so the loop empties the queue before the
        // button is pressed.
        while (shadowOf(detail).getNextStartedActivityForResult() != null) {
            // the starts so far, also kept as "for result"
        }
        return detail;
    }

    private static View setButton(ImageDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.pager);
        // The page's views exist only after the pager has built the page, so the tagged button is
        // polled for.
        AppHost.waitFor("the page", () -> pager.findViewWithTag("setWallpaper0") != null);
        return pager.findViewWithTag("setWallpaper0");
    }
}
