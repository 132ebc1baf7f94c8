package com.solmeza.nozerobalance;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.solmeza.nozerobalance.fragments.LicenseFragment;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Test steps shared by the top-up and report tests: the app launched as a person starts it, the
 * DAO singletons cleared, and the dialog a person would answer.
 */
final class AppSteps {

    private AppSteps() {
    }

    /**
     * AppRun's phone with the app launched until its licence screen, so that the app itself has
     * stored the ticket, the operator, its currency and the SIM's country.
     */
    static Application launchedApp() throws Exception {
        Application app = AppRun.setUpPhone();
        resetDaos();
        final FragmentActivity launcher = (FragmentActivity) AppRun.launch(app).get();
        AppRun.runUntil(() -> launcher.getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer) instanceof LicenseFragment, 20000);
        return app;
    }

    /** The DAOs keep the database helper of the first test's context; cleared like AppRun's. */
    static void resetDaos() throws Exception {
        for (String name : new String[]{"CreditDAOSQL", "ReportDAOSQL"}) {
            Field field = Class.forName("com.solmeza.nozerobalance.controllers.dao." + name)
                    .getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The alert dialog on screen whose message holds text, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null && message.getText().toString().contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }
}
