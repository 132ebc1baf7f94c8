package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solmeza.nozerobalance.utils.DataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the server stand-in, the device set as a phone would be, the app's singletons
 * cleared between runs, and the main looper driven until a condition holds.
 */
public final class AppRun {
    public static final String SIM_OPERATOR = "25501";

    private AppRun() {
    }

    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(ApiServer.DEFAULT_PORT);
        server.start();
        return server;
    }

    /** Clears the app's process-wide singletons, which outlive one test in Robolectric's sandbox. */
    public static void resetSingletons() throws Exception {
        String[][] fields = {
                {"com.solmeza.nozerobalance.utils.DataProvider", "sInstance"},
                {"com.solmeza.nozerobalance.utils.DataProvider", "paramsValues"},
                {"com.solmeza.nozerobalance.utils.Utils", "sInstance"},
                {"com.solmeza.nozerobalance.controllers.APIClientBuilder", "instance"},
                {"com.solmeza.nozerobalance.controllers.RetrofitRestClient", "sInstance"},
                {"com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL", "sInstance"},
                {"com.solmeza.nozerobalance.controllers.dao.USSDRequestLogDAOSQL", "sInstance"},
                {"com.solmeza.nozerobalance.controllers.dao.ReportDAOSQL", "sInstance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A phone with a SIM of an operator the server knows and the phone permissions granted. */
    public static Application setUpPhone() throws Exception {
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator(SIM_OPERATOR);
        shadowOf(telephony).setSimOperatorName("Demo Mobile UA");
        shadowOf(telephony).setSimCountryIso("ua");
        shadowOf(telephony).setNetworkOperator(SIM_OPERATOR);
        shadowOf(telephony).setNetworkOperatorName("Demo Mobile UA");
        shadowOf(telephony).setNetworkCountryIso("ua");
        return app;
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static ActivityController<Activity> launch(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper (and so the app's timers and server callbacks) until done, or fails. */
    public static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    public static Object param(Context context, DataProvider.Params param) {
        return DataProvider.getInstance(context).getParam(param);
    }
}
