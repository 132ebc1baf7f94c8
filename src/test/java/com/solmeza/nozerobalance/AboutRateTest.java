/*
 * Tests the About us and Rate us screens against the test server. The About us test opens each of
 * the screen's three page links in its one web view, then opens the Twitter link in another app.
 * The Rate us tests vote through the shared vote helper and check the outcome: what it starts,
 * whether IS_SHOW_RATE_US changes, and whether the screen finishes. The last test shows that Rate
 * us without a network stops at a connection warning.
 */
package com.solmeza.nozerobalance;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.solmeza.nozerobalance.activities.MenuAboutUsActivity;
import com.solmeza.nozerobalance.activities.MenuRateUsActivity;
import com.solmeza.nozerobalance.utils.DataProvider.Params;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About us and Rate us, as the main screen's menu opens them. */
public class AboutRateTest extends AppRun {

    @Test
    public void aboutUsLoadsItsPagesInItsWebViewAndOpensSocialLinks() {
        // setup() runs the activity through create, start and resume, so its layout and web view
        // exist before any click.
        MenuAboutUsActivity activity = Robolectric.buildActivity(MenuAboutUsActivity.class).setup().get();
        assertTrue(text(activity, R.id.tvVersion).contains(app.getString(R.string.version_name)));
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        int[][] links = {{R.id.tvLink, R.string.no_zero_balance}, {R.id.tvPolicyPrivacy, R.string.privacy},
                {R.id.tvTermsConditions, R.string.conditions}};
        // Set before the clicks so that each page load they start reports a finished page to the
        // web view's client once the main looper is idled.
        shadowWeb.performSuccessfulPageLoadClientCallbacks();
        // Each pair is a clickable text view's id and the string resource of the URL it must load.
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            assertEquals(app.getString(link[1]), shadowWeb.getLastLoadedUrl());
            // Right after the click a dialog is showing, before the load has been reported.
            assertTrue(dialog(null) != null);
            // Idling delivers the finished load, which shows the web view and removes the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertNull(dialog(null));
            // Back only hides the web view here and leaves the screen open, so the next link
            // starts from the same state.
            activity.onBackPressed();
            assertEquals(View.GONE, web.getVisibility());
            assertFalse(activity.isFinishing());
        }

        // Registers an activity in another package for the Twitter URL, so the app's view intent
        // for it resolves.
        appFor(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.twitter_link))), "org.example.browser.Browser");
        click(activity.findViewById(R.id.ivTwitter));
        assertEquals(app.getString(R.string.twitter_link), next(app).getDataString());
    }

    /** Rate us: a vote of this star, its thanks, Rate pressed and its dialog (with this message) answered. */
    private MenuRateUsActivity vote(int star, int thanks, int dialogMessage) {
        // Each call builds a new screen, so a vote never sees an earlier one.
        MenuRateUsActivity activity = Robolectric.buildActivity(MenuRateUsActivity.class).setup().get();
        click(activity.findViewById(star));
        assertEquals(app.getString(thanks), text(activity, R.id.tvThanks));
        click(activity.findViewById(R.id.btnRate));
        assertEquals(app.getString(dialogMessage), message(dialog(null)));
        press(dialog(null), BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void highVoteOpensTheStoreAndStopsAskingToRate() {
        MenuRateUsActivity activity = vote(R.id.ivStar4, R.string.rate_good, R.string.rate_high_dialog_message);

        assertEquals("market://details?id=" + app.getPackageName(), next(app).getDataString());
        // A vote of four stars turns off the Rate us prompt.
        assertEquals(false, param(app, Params.IS_SHOW_RATE_US));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowVoteOnlyClosesAndOfflineSaysSo() {
        MenuRateUsActivity activity = vote(R.id.ivStar2, R.string.rate_no_good, R.string.rate_low_dialog_message);
        assertTrue(activity.isFinishing());
        assertNull(next(app));
        // A low vote leaves the Rate us prompt on.
        assertEquals(true, param(app, Params.IS_SHOW_RATE_US));

        // With no active network the app sees no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MenuRateUsActivity offline = Robolectric.buildActivity(MenuRateUsActivity.class).setup().get();
        // Rate is pressed with no star chosen; the missing network alone brings up the dialog.
        click(offline.findViewById(R.id.btnRate));
        assertEquals(app.getString(R.string.check_connection), message(dialog(null)));
    }
}
