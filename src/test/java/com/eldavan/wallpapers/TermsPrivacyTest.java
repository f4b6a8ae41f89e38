/*
 * Opens the terms page from settings and checks the words covered by the ClickableSpan in terms8
 * for each locale. It then follows that link to the privacy text and checks that back and an
 * activity recreate both restore the scroll position. The 320 x 240 mdpi screen makes the texts
 * taller than their scroll views, so the scrollTo offsets take effect.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A small screen, so the texts scroll.
 */
@Config(qualifiers = "w320dp-h240dp-mdpi")
public class TermsPrivacyTest extends AppTestCase {

    @Test
    public void theTermsLinkOpensPrivacyAndBackReturnsToTheSameScroll() throws Exception {
        MainActivity main = openTerms();
        assertEquals("Privacy Policy", linked(main));
        TextView terms8 = main.findViewById(R.id.terms8);
        // The range 0 to 99 is expected to contain the link; linked() searches the whole text.
        ClickableSpan link = ((Spanned) terms8.getText()).getSpans(0, 99, ClickableSpan.class)[0];
        ((ScrollView) main.findViewById(R.id.terms_scrool_view)).scrollTo(0, 40);

        // Calling onClick directly runs the span's handler without any touch coordinates.
        link.onClick(terms8);
        AppHost.waitFor("the privacy policy", () -> main.findViewById(R.id.privacy23) != null);
        assertEquals(main.getString(R.string.privacy23), ((TextView) main.findViewById(R.id.privacy23)).getText().toString());

        // Back from privacy must bring the terms back scrolled to 40, not to the top.
        main.onBackPressed();
        AppHost.waitFor("the terms at the same place", () -> main.findViewById(R.id.terms_scrool_view) != null
                && main.findViewById(R.id.terms_scrool_view).getScrollY() == 40);
    }

    @Test
    @Config(qualifiers = "+ru")
    public void inRussianTheLinkCoversItsWords() {
        assertEquals("Политикой конфиденциальности", linked(openTerms()));
    }

    @Test
    @Config(qualifiers = "+tr")
    public void inTurkishTheLinkCoversItsWords() {
        assertEquals("Gizlilik Politikamızı", linked(openTerms()));
    }

    @Test
    public void afterRotationTheDrawerSelectionAndTheScrollComeBack() {
        ActivityController<MainActivity> controller = AppHost.launch();
        SettingsTest.click(SettingsTest.openSettings(controller.get()), R.string.pref_title_privacy);
        AppHost.waitFor("the privacy policy", () -> controller.get().findViewById(R.id.privacy23) != null);
        controller.get().findViewById(R.id.privacy_scrool_view).scrollTo(0, 30);

        // recreate rebuilds the activity as a rotation would, and the same controller then returns
        // the new instance.
        MainActivity rotated = controller.recreate().get();
        AppHost.waitFor("the privacy policy at the same place", () -> rotated.findViewById(R.id.privacy_scrool_view) != null
                && rotated.findViewById(R.id.privacy_scrool_view).getScrollY() == 30);
        rotated.navigationDrawer.drawerLayout.e(rotated.navigationDrawer.drawerView);
        RecyclerView drawer = rotated.findViewById(R.id.drawerList);
        AppHost.waitFor("the drawer rows", () -> drawer.getChildCount() > 15);
        // Row 15 is the Settings row the privacy page was reached from, and it must still be
        // selected after the recreate.
        assertTrue(drawer.getChildAt(15).isSelected());
    }

    private static MainActivity openTerms() {
        MainActivity main = SettingsTest.openSettings(AppHost.start());
        SettingsTest.click(main, R.string.pref_title_terms);
        return main;
    }

    private static String linked(MainActivity main) {
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.terms8)).getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The covered words are the text between the span's start and end, which differ by locale.
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
    }
}
