package com.solmeza.nozerobalance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solmeza.nozerobalance.fragments.LicenseFragment;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests and their one set of helpers. Each test gets the server stand-in on its port
 * (stopped after the test; a test may stop and start it again) and the device set as a phone would
 * be, with the app's singletons cleared. The helpers run the launcher to its licence screen (and
 * accept the licence there), find the dialog, view and licence screen a person would see, press
 * and click as a person does, and drive the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    public static final String SIM_OPERATOR = "25501";

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServerAndPhone() throws Exception {
        server = new ApiServer(ApiServer.DEFAULT_PORT);
        server.start();
        app = setUpPhone();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Clears the app's process-wide singletons, which outlive one test in Robolectric's sandbox. */
    private static void resetSingletons() throws Exception {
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
    private static Application setUpPhone() throws Exception {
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
    static ActivityController<Activity> launch(Application app) throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity an intent names, as Android would. */
    static ActivityController<Activity> start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The launcher run to its licence screen, so that the app itself has stored the ticket, the
     * operator, its currency and the SIM's country.
     */
    static ActivityController<Activity> launchToLicence(Application app) throws Exception {
        ActivityController<Activity> launcher = launch(app);
        runUntil(() -> licence(launcher.get()) != null, 30000);
        return launcher;
    }

    /** The launcher run to its licence screen and the licence accepted there; the launcher goes on. */
    static ActivityController<Activity> launchAndAccept(Application app) throws Exception {
        ActivityController<Activity> launcher = launchToLicence(app);
        click(find(licence(launcher.get()).getView(), Button.class));
        return launcher;
    }

    /** The launcher's licence screen, or null. */
    static LicenseFragment licence(Activity launcher) {
        Fragment fragment = ((FragmentActivity) launcher).getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer);
        return fragment instanceof LicenseFragment ? (LicenseFragment) fragment : null;
    }

    /**
     * The newest dialog (the app's are AppCompat ones) when it is showing and its message holds
     * text (any message for null), or null.
     */
    static AlertDialog dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && (text == null || message(dialog).contains(text))
                ? (AlertDialog) dialog : null;
    }

    /** Waits for the dialog dialog(text) finds. */
    static AlertDialog await(String text) throws InterruptedException {
        runUntil(() -> dialog(text) != null, 20000);
        return dialog(text);
    }

    /** A dialog's message without the blank lines around it, or "". */
    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString().trim();
    }

    /** Presses a dialog button as the user would and lets its handler run. */
    static void press(AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this class in the tree, or null. */
    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the activity's text view with this id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Another app on the phone, whose activity (its package's class) handles the intent. */
    static void appFor(Intent intent, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = activity.substring(0, activity.lastIndexOf('.'));
        info.activityInfo.name = activity;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Intent next(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper (and so the app's timers and server callbacks) until done, or fails. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** This phone's installation on the server, by the ticket the app stored. */
    ApiServer.Installation installation() {
        return server.getInstallation((String) param(app, DataProvider.Params.TICKET));
    }

    static Object param(Context context, DataProvider.Params param) {
        return DataProvider.getInstance(context).getParam(param);
    }

    static void set(Context context, DataProvider.Params param, Object value) {
        DataProvider.getInstance(context).setParam(param, value);
    }
}
