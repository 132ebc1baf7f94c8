package com.solmeza.nozerobalance;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.solmeza.nozerobalance.fragments.LicenseFragment;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test steps shared by the top-up and report tests: the app launched as a person starts it, and
 * the dialog a person would answer.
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
        final FragmentActivity launcher = (FragmentActivity) AppRun.launch(app).get();
        AppRun.runUntil(() -> launcher.getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer) instanceof LicenseFragment, 20000);
        return app;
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
