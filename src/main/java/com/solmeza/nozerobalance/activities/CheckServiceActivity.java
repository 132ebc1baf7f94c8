package com.solmeza.nozerobalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.DataProvider;

/**
 * Asks the user to switch on the app's accessibility service (USSDService), which reads the USSD
 * replies. Once it is on, the launch goes on as PreloaderActivity routes it after the licence.
 */
public class CheckServiceActivity extends CustomActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_service;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnCheckService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
    }

    /**
     * Checked on every return, so coming back from the settings with the service on goes on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mUtils.isAccessibilityEnabled()) {
            goToNextActivity();
        }
    }

    /**
     * Same rules as PreloaderActivity: first start goes to ConfiguringActivity, or to
     * InstallationActivity when the number is already stored; later starts go to MainTabActivity.
     */
    private void goToNextActivity() {
        Intent intent;
        boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
        if (isFirstStart) {
            String phoneNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
            if (TextUtils.isEmpty(phoneNumber)) {
                intent = new Intent(this, ConfiguringActivity.class);
            } else {
                intent = new Intent(this, InstallationActivity.class);
            }
        } else {
            intent = new Intent(this, MainTabActivity.class);
            intent.putExtra("isUpdateRequired", getIntent().getBooleanExtra("isUpdateRequired", false));
        }
        startActivity(intent);
        finish();
    }
}
