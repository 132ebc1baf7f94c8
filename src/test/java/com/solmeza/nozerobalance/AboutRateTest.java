package com.solmeza.nozerobalance;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solmeza.nozerobalance.activities.MenuAboutUsActivity;
import com.solmeza.nozerobalance.activities.MenuRateUsActivity;
import com.solmeza.nozerobalance.utils.DataProvider.Params;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.solmeza.nozerobalance.AppRun.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About us and Rate us, as the main screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class AboutRateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.setUpPhone();
    }

    @Test
    public void aboutUsLoadsItsPagesInItsWebViewAndOpensSocialLinks() {
        MenuAboutUsActivity activity = Robolectric.buildActivity(MenuAboutUsActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.tvVersion)).getText().toString()
                .contains(app.getString(R.string.version_name)));
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        int[][] links = {{R.id.tvLink, R.string.no_zero_balance}, {R.id.tvPolicyPrivacy, R.string.privacy},
                {R.id.tvTermsConditions, R.string.conditions}};
        shadowWeb.performSuccessfulPageLoadClientCallbacks();
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            assertEquals(app.getString(link[1]), shadowWeb.getLastLoadedUrl());
            assertTrue(Steps.dialog() != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertNull(Steps.dialog());
            activity.onBackPressed();
            assertEquals(View.GONE, web.getVisibility());
            assertFalse(activity.isFinishing());
        }

        Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.twitter_link)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(twitter, browser);
        Steps.click(activity.findViewById(R.id.ivTwitter));
        assertEquals(app.getString(R.string.twitter_link), Steps.next(app).getDataString());
    }

    @Test
    public void highVoteOpensTheStoreAndStopsAskingToRate() {
        MenuRateUsActivity activity = Robolectric.buildActivity(MenuRateUsActivity.class).setup().get();
        Steps.click(activity.findViewById(R.id.ivStar4));
        assertEquals(app.getString(R.string.rate_good), ((TextView) activity.findViewById(R.id.tvThanks)).getText().toString());
        Steps.click(activity.findViewById(R.id.btnRate));
        assertEquals(app.getString(R.string.rate_high_dialog_message), Steps.message(Steps.dialog()));
        Steps.press(Steps.dialog(), BUTTON_POSITIVE);

        assertEquals("market://details?id=" + app.getPackageName(), Steps.next(app).getDataString());
        assertEquals(false, param(app, Params.IS_SHOW_RATE_US));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowVoteOnlyClosesAndOfflineSaysSo() {
        MenuRateUsActivity activity = Robolectric.buildActivity(MenuRateUsActivity.class).setup().get();
        Steps.click(activity.findViewById(R.id.ivStar2));
        assertEquals(app.getString(R.string.rate_no_good), ((TextView) activity.findViewById(R.id.tvThanks)).getText().toString());
        Steps.click(activity.findViewById(R.id.btnRate));
        assertEquals(app.getString(R.string.rate_low_dialog_message), Steps.message(Steps.dialog()));
        Steps.press(Steps.dialog(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(Steps.next(app));
        assertEquals(true, param(app, Params.IS_SHOW_RATE_US));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MenuRateUsActivity offline = Robolectric.buildActivity(MenuRateUsActivity.class).setup().get();
        Steps.click(offline.findViewById(R.id.btnRate));
        assertEquals(app.getString(R.string.check_connection), Steps.message(Steps.dialog()));
    }
}
