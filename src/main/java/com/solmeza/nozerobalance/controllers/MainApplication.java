/*
 * Application subclass that exposes a static instance and passes its base context through
 * LocaleHelper. In production mode it also starts Firebase Analytics, Splunk Mint, the Google
 * Analytics trackers and AppsFlyer attribution. The track methods send screen views, exceptions
 * and events to the app Google Analytics tracker fetched through AnalyticsTrackers. Each of them
 * catches IllegalStateException from that lookup and only logs it.
 */
package com.solmeza.nozerobalance.controllers;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.solmeza.nozerobalance.utils.LocaleHelper;
import com.solmeza.nozerobalance.utils.Mode;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.splunk.mint.Mint;

import java.util.Map;

public class MainApplication extends Application {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static MainApplication mInstance;

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Analytics and crash reporting start only when Utils.MODE equals Mode.PROD;
        // AnalyticsTrackers.initialize runs before the tracker lookup on the following lines.
        if (Utils.MODE.equals(Mode.PROD)) {
            FirebaseAnalytics.getInstance(this);
            Mint.initAndStartSession(this, "YOUR_MINT_API_KEY"); // Splunk Mint
            AnalyticsTrackers.initialize(this);
            // Fetches the app tracker right after initialization; the returned object is
            // discarded.
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
            trackDemography();
            initAppsFlyer();
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The context passes through LocaleHelper.onAttach before the base class stores it, so
        // resources resolved through this application use whatever context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    private void initAppsFlyer() {
        // The conversion and attribution callbacks only log what they receive.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                Utils.getInstance(MainApplication.this).d("onInstallConversionDataLoaded, map: " + map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                Utils.getInstance(MainApplication.this).d("onInstallConversionFailure, s: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                Utils.getInstance(MainApplication.this).d("onAppOpenAttribution, map: " + map);
            }

            @Override
            public void onAttributionFailure(String s) {
                Utils.getInstance(MainApplication.this).d("onAttributionFailure, s: " + s);
            }
        };
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener);
        AppsFlyerLib.getInstance().enableUninstallTracking("YOUR_GCM_SENDER_ID");
        // IMEI collection is switched off before tracking starts.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().startTracking(this);
    }

    /**
     * Declares IllegalStateException, so each caller wraps the lookup in its own try block and
     * logs instead of failing.
     */
    private synchronized Tracker getGoogleAnalyticsTracker() throws IllegalStateException {
        return AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    }

    public void trackDemography() {
        try {
            Tracker t = getGoogleAnalyticsTracker();
            // Turns on advertising-ID collection on the tracker, which demographic reports depend
            // on.
            t.enableAdvertisingIdCollection(true);
        } catch (IllegalStateException e) {
            Utils.getInstance(this).d("Google analytics does not work on dev mode");
        }
    }

    public void trackScreenView(String screenName) {
        try {
            Tracker t = getGoogleAnalyticsTracker();
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
            // Forces queued hits to be dispatched now instead of waiting for the next scheduled
            // dispatch.
            GoogleAnalytics.getInstance(this).dispatchLocalHits();
        } catch (IllegalStateException e) {
            Utils.getInstance(this).d("Google analytics does not work on dev mode");
        }
    }

    public void trackException(Exception e) {
        // A null exception is ignored without touching the tracker.
        if (e != null) {
            try {
                Tracker t = getGoogleAnalyticsTracker();
                // The description comes from StandardExceptionParser using the current thread
                // name, and the hit is always marked non-fatal.
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(this, null)
                                        .getDescription(Thread.currentThread().getName(), e))
                        .setFatal(false).build());
            } catch (IllegalStateException ee) {
                Utils.getInstance(this).d("Google analytics does not work on dev mode");
            }
        }
    }

    public void trackEvent(String category, String action, String label) {
        try {
            Tracker t = getGoogleAnalyticsTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label).build());
        } catch (IllegalStateException e) {
            Utils.getInstance(this).d("Google analytics does not work on dev mode");
        }
    }
}
