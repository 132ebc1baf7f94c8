package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.solmeza.nozerobalance.fragments.LicenseFragment;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Test steps shared by the launch and menu tests: dialogs, buttons, the splash, a ticket. */
final class Steps {
    private Steps() {
    }

    /** The dialog on screen now, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim();
    }

    /** Waits until the dialog on screen shows this message. */
    static Dialog await(String message) throws InterruptedException {
        AppRun.runUntil(() -> dialog() != null && dialog().findViewById(android.R.id.message) != null
                && message.equals(message(dialog())), 20000);
        return dialog();
    }

    /** Presses a dialog button as the user would and lets its handler run. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first Button inside a view group. */
    static Button button(View group) {
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            View child = ((ViewGroup) group).getChildAt(i);
            if (child instanceof Button) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && button(child) != null) {
                return button(child);
            }
        }
        return null;
    }

    static LicenseFragment licence(Activity activity) {
        Object fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer);
        return fragment instanceof LicenseFragment ? (LicenseFragment) fragment : null;
    }

    static Intent next(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity an intent the app started names, as Android would. */
    static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the launcher until the server gave the installation its ticket. */
    static String ticket(Application app) throws Exception {
        AppRun.launch(app);
        AppRun.runUntil(() -> !((String) AppRun.param(app, DataProvider.Params.TICKET)).isEmpty(), 20000);
        return (String) AppRun.param(app, DataProvider.Params.TICKET);
    }

    static void set(Application app, DataProvider.Params param, Object value) {
        DataProvider.getInstance(app).setParam(param, value);
    }
}
