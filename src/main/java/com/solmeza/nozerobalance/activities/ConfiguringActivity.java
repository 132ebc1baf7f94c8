/*
 * Drives the setup stage that learns the user's phone number and balance through USSD requests
 * before the main screens open. The stored mobile operator chooses the start: with a number code
 * the USSD chain runs, without one the user types the number, and without an operator an
 * information screen is shown. Replies reach this activity through USSDReceiver and are routed by
 * mTypeRequest. A NUMBER reply sends SIM info to the server, whose SET_INFO response starts the
 * contract request or the balance check, and a BALANCE reply moves on to installation or the main
 * screen. A manual setup path swaps the receiver's listener to test a balance code the user typed,
 * and server failures offer retries chosen by the ApiFunctions value that failed.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.controllers.OnResponseListenerImpl;
import com.solmeza.nozerobalance.fragments.ConfiguringFragment;
import com.solmeza.nozerobalance.fragments.EnterNumberFragment;
import com.solmeza.nozerobalance.fragments.InformationFragment;
import com.solmeza.nozerobalance.fragments.ManualSetupFragment;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.model.TypeRequest;
import com.solmeza.nozerobalance.model.UssdMessageListener;
import com.solmeza.nozerobalance.services.CheckBalanceAlarm;
import com.solmeza.nozerobalance.services.CheckNumberReceiver;
import com.solmeza.nozerobalance.services.ProcessUSSDService;
import com.solmeza.nozerobalance.services.USSDReceiver;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as its own USSD listener, fragment callback target and API response listener, so each stage
 * of setup reports back to this one object.
 */
public class ConfiguringActivity extends CustomActivity implements UssdMessageListener,
        ManualSetupFragment.OnTestUSSDListener,
        EnterNumberFragment.OnFragmentInteractionListener,
        ConfiguringFragment.OnFragmentInteractionListener {

    /**
     * Registered in onCreate and unregistered only in onDestroy; its listener is this activity
     * until onTestUSSD replaces it with a test-only listener.
     */
    private USSDReceiver mUSSDReceiver;
    /**
     * SMS receiver registered when a number reply says the result will come by SMS; null whenever
     * it is not registered, which guards the unregister calls.
     */
    private CheckNumberReceiver numberReceiver;
    /**
     * Null when no operator is stored, in which case onCreate shows the information screen.
     */
    private MobileOperator mMobileOperator;
    /**
     * Stage of the USSD chain: NUMBER, then optionally CONTRACT, then BALANCE. It decides how
     * onMessageReceive and onErrorReceive treat a reply, and it goes to ProcessUSSDService as its
     * ordinal, so reordering the enum changes what the service receives.
     */
    private TypeRequest mTypeRequest = TypeRequest.NUMBER;
    /**
     * Set once the user confirms a typed number, so sendInfo flags the request as manual.
     */
    private boolean mIsManualNumber = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_configuring;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only REFRESH_UI broadcasts reach mUSSDReceiver, and RECEIVER_NOT_EXPORTED keeps other
        // apps from sending them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_UI");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mUSSDReceiver = new USSDReceiver();
        mUSSDReceiver.setUssdMessageListener(this);

        ContextCompat.registerReceiver(this, mUSSDReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Gson returns null for a null or empty JSON string, which leads to the information screen
        // below.
        String mobileOperatorString = (String) mDataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
        Gson gson = new Gson();
        mMobileOperator = gson.fromJson(mobileOperatorString, MobileOperator.class);

        // Example: an operator with a number code shows the progress fragment and dials that code
        // at once as a NUMBER request; with an empty code the user types the number, prefilled
        // from the SIM when it gives one.
        if (mMobileOperator != null && mMobileOperator.isExists()) {
            String ussd = mMobileOperator.getNumberUSSD();
            if (ussd != null && !ussd.isEmpty()) {
                showConfiguringFragment();
                executeUssdRequest(ussd);
            } else {
                String simNumber = mUtils.getSimNumber();
                // A log entry is written only when the SIM gives no number either.
                if (TextUtils.isEmpty(simNumber)) {
                    mUtils.setLog("4", "Empty ussd code for " + mMobileOperator.getName());
                }
                showUssdErrorDialog(simNumber);
            }
        } else {
            showInformationFragment();
        }
    }

    private void executeUssdRequest(String ussdNumber) {
        // Any nonzero airplane-mode value blocks the request and shows a dialog instead.
        if (Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // With the permission granted but no mobile network, no service is started and no
                // message is shown.
                if (isMobileNetworkAvailable()) {
                    // Extras carry the code, the current stage as an int and a zero delay; the
                    // reply is handled by the UssdMessageListener callbacks below.
                    Intent intent = new Intent(this, ProcessUSSDService.class);
                    intent.putExtra("ussd_number", ussdNumber);
                    intent.putExtra("type_request", mTypeRequest.ordinal());
                    intent.putExtra("delay", 0L);
                    startService(intent);
                }
            } else {
                // After the user answers, onRequestPermissionsResult can retry the number request.
                requestPhonePermissions();
            }
        } else {
            showAirplaneModeDialog();
        }
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; any other code does nothing here.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant the operator's number code is dialed again; without an operator
                    // or a code nothing is retried.
                    if (mMobileOperator != null && mMobileOperator.isExists()) {
                        String ussd = mMobileOperator.getNumberUSSD();
                        if (ussd != null && !ussd.isEmpty()) {
                            executeUssdRequest(ussd);
                        }
                    }
                } else { // permission denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        // permission denied, but not he "Never ask again", now ask again for permission...
                        showRequiredPermissionDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (mMobileOperator != null && mMobileOperator.isExists()) {
                                    String ussd = mMobileOperator.getNumberUSSD();
                                    if (ussd != null && !ussd.isEmpty()) {
                                        executeUssdRequest(ussd);
                                    }
                                }
                            }
                        });
                    } else {
                        // permission denied and now the "never ask again" is checked, need to exit application,,
                        showPermissionExitDialog();
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onStop() {
        // A log left unsent is uploaded on stop; its own listener clears LOG_MESSAGE on reply, so
        // this upload does not reach the LOG case of onResponse and its thanks dialog.
        String logMessage = (String) mDataProvider.getParam(DataProvider.Params.LOG_MESSAGE);
        if (!logMessage.isEmpty()) {
            sendLog(new OnResponseListenerImpl() {
                @Override
                public void onResponse(ApiFunctions function, StandardResponse response) {
                    mDataProvider.setParam(DataProvider.Params.LOG_MESSAGE, "");
                }
            });
            stopProgressDialog();
        }

        // Clearing the field stops onDestroy from unregistering it a second time, which would
        // throw IllegalArgumentException.
        if (numberReceiver != null) {
            unregisterReceiver(numberReceiver);
            numberReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mUSSDReceiver);
        if (numberReceiver != null) {
            unregisterReceiver(numberReceiver);
        }
        super.onDestroy();
    }

    private void goToMainActivity() {
        // finish is called before the next screen starts, so this activity does not stay on the
        // back stack.
        finish();
        Intent intent = new Intent(this, MainTabActivity.class);
        startActivity(intent);
    }

    private void goToPersonalisationActivity() {
        finish();
        Intent intent = new Intent(this, InstallationActivity.class);
        startActivity(intent);
    }

    /**
     * Despite its name it shows the number-entry fragment, prefilled from simNumber when that
     * parses.
     */
    private void showUssdErrorDialog(String simNumber) {
        showEnterNumberFragment(simNumber);
    }

    @Override
    public void onErrorReceive(String errorMessage) {
        // A failed balance check is reported but does not stop setup: the user still moves on to
        // the next screen.
        if (mTypeRequest == TypeRequest.BALANCE) {
            sendBalanceError();
            goToNextActivity();
            return;
        }

        // Matches the Latin or Cyrillic spelling, meaning the number will arrive by SMS rather
        // than in the USSD reply, so CheckNumberReceiver listens for incoming SMS.
        if (errorMessage.contains("SMS") || errorMessage.contains("СМС")) {
            IntentFilter inFilter = new IntentFilter();
            inFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // One receiver at a time: an earlier one is replaced. Unregistered and cleared in
            // onStop, or in onDestroy when registered after onStop.
            if (numberReceiver != null) {
                unregisterReceiver(numberReceiver);
            }
            numberReceiver = new CheckNumberReceiver();
            registerReceiver(numberReceiver, inFilter);
        } else {
            // Any other error is reported and the user types the number instead.
            sendNumberError();
            String simNumber = mUtils.getSimNumber();
            showUssdErrorDialog(simNumber);
        }
    }

    private void sendBalanceError() {
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        // LinkedHashMap keeps the flags in insertion order for the request.
        HashMap<String, Object> params = new LinkedHashMap<>();
        // add parameter for send log error
        params.put("balance", true);
        params.put("installation", true);
        APIClientBuilder.build(this).setError(ticket, params, this);
    }

    private void sendNumberError() {
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        HashMap<String, Object> params = new LinkedHashMap<>();
        // add parameter for send log error
        params.put("phone", true);
        params.put("installation", true);
        APIClientBuilder.build(this).setError(ticket, params, this);
    }

    @Override
    public void onMessageReceive(String message) {
        // Replies are read by stage; the stage is advanced by checkBalance and the SET_INFO
        // response, not here.
        switch (mTypeRequest) {
            case NUMBER:
                mUtils.d("NUMBER Receive, number = " + message);
                // sendInfo reads USER_NUMBER from DataProvider, not this message text, and does
                // nothing if that value is empty.
                sendInfo();
                break;
            case CONTRACT:
                checkBalance();
                break;
            case BALANCE:
                goToNextActivity();
                break;
        }
    }

    private void checkBalance() {
        // Set before dialing so the reply lands in the BALANCE cases of onMessageReceive and
        // onErrorReceive.
        mTypeRequest = TypeRequest.BALANCE;
        String ussd = "";
        // Contract users get the contract balance code; a null code dials nothing.
        boolean isContractNumber = (boolean) mDataProvider.getParam(DataProvider.Params.IS_CONTRACT_NUMBER);
        if (isContractNumber) {
            ussd = mMobileOperator.getContractBalanceUSSD();
        } else {
            ussd = mMobileOperator.getBalanceUSSD();
        }
        if (ussd != null) {
            executeUssdRequest(ussd);
        }
    }

    private void sendInfo() {
        String number = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);
        // An empty stored number sends nothing and shows no progress.
        if (number.length() > 0) {
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            HashMap<String, Object> params = mUtils.getSimData();
            params.put("sim_number", number);
            boolean isSentToServer = (boolean) mDataProvider.getParam(DataProvider.Params.SENT_TOKEN_TO_SERVER);
            String token = (String) mDataProvider.getParam(DataProvider.Params.GCM_TOKEN_ID);
            // The push token is attached only while it has not been sent and is non-empty.
            if (!isSentToServer && !token.equals("")) {
                params.put("gcm_registration_id", token);
            }
            params.put("installation", true);
            if (mIsManualNumber) {
                params.put("manual", true); // the number was entered by the user
            }
            startProgressDialog();
            // The reply comes back through onResponse as SET_INFO, or through the no-connection,
            // ticket-timeout or server-error callbacks.
            APIClientBuilder.build(this).setInfo(ticket, params, this);
        }
    }

    private void goToNextActivity() {
        // Stops the spinner of the configuring fragment if that is the one shown.
        stopProgress();
        // A first start goes on to InstallationActivity, later runs to MainTabActivity.
        boolean isFirstStart = (boolean) mDataProvider.getParam(DataProvider.Params.IS_FIRST_START);
        if (isFirstStart) {
            goToPersonalisationActivity();
        } else {
            goToMainActivity();
        }
    }

    @Override
    public void onResponse(ApiFunctions function, StandardResponse standardResponse) {
        stopProgressDialog();
        switch (function) {
            case SET_INFO:
                super.onResponse(function, standardResponse);
                stopProgressDialog();
                // Next stage: a contract code, when the operator has one, is dialed as CONTRACT
                // and its reply then triggers checkBalance; otherwise the balance check runs
                // straight away. Example: empty contract code, then BALANCE request, then reply,
                // then goToNextActivity.
                String ussd = mMobileOperator.getContractUSSD();
                if (ussd == null || ussd.isEmpty()) {
                    checkBalance();
                } else {
                    mTypeRequest = TypeRequest.CONTRACT;
                    executeUssdRequest(ussd);
                }
                break;
            case GET_TICKET:
                super.onResponse(function, standardResponse);
                // A fresh ticket resends the info request that needed it.
                sendInfo();
                break;
            case LOG:
                // Reached by sendLog calls that pass this activity as listener, namely the
                // manual-test OK button and the server-error retry; the upload succeeded, so the
                // stored log is cleared and the thanks dialog closes the app.
                mDataProvider.setParam(DataProvider.Params.LOG_MESSAGE, "");
                showSuccessDialog();
                break;
        }
    }

    @Override
    public void onNoConnection(ApiFunctions function, Map<String, Object> params) {
        stopProgressDialog();
        showNoInternetDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only SET_INFO and GET_TICKET are retried; other functions just close the dialog.
                switch (function) {
                    case SET_INFO:
                        startProgressDialog();
                        sendInfo();
                        break;
                    case GET_TICKET:
                        startProgressDialog();
                        sendGetTicketRequest();
                        break;
                }
            }
        });
    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {
        // An expired ticket is replaced, and its GET_TICKET response then resends the info
        // request.
        startProgressDialog();
        sendGetTicketRequest();
    }

    @Override
    public void onServerError(ApiFunctions function, Map<String, Object> params) {
        stopProgressDialog();
        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
                // Unlike the no-connection dialog, a failed log upload can also be retried here.
                switch (function) {
                    case SET_INFO:
                        startProgressDialog();
                        sendInfo();
                        break;
                    case GET_TICKET:
                        startProgressDialog();
                        sendGetTicketRequest();
                        break;
                    case LOG:
                        startProgressDialog();
                        sendLog(ConfiguringActivity.this);
                        break;
                }
            }
        });
    }

    private void showSuccessDialog() {
        if (!isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.thanks_message) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // OK here closes the app; it ends the manual-test path.
                    closeApplication();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            // Buttons exist only after show, so getButton is called afterwards and a null result
            // is still checked.
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    private void showFailTestDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error);
        builder.setMessage("\n" + getString(R.string.fail_test_message) + "\n");
        // No gives up and closes the app; Yes only dismisses, leaving the manual setup screen for
        // another try.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                closeApplication();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
        Button button1 = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button1 != null) {
            button1.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }

    private void showSuccessTestDialog(String message, final String ussdCode, final String operator, final String plan) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error);
        builder.setMessage("\n" + String.format(getString(R.string.success_test_message), message) + "\n");
        // Try again writes the test details to the log tagged "3" without uploading; OK writes
        // them tagged "2" and uploads the whole log with sendLog.
        builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mUtils.setLog("3", "Operator = " + operator + "; USSD = " + ussdCode
                        + "; message = " + message + "; plan = " + plan);
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mUtils.setLog("2", "Operator = " + operator + "; USSD = " + ussdCode
                        + "; message = " + message + "; plan = " + plan);
                sendLog(ConfiguringActivity.this);
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
        Button button1 = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button1 != null) {
            button1.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }

    private void sendLog(OnResponseListener listener) {
        // Progress is shown first and hidden again when there is nothing to upload; the log text
        // is compressed before it is sent.
        startProgressDialog();
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        String logMessage = (String) mDataProvider.getParam(DataProvider.Params.LOG_MESSAGE);
        if (!logMessage.isEmpty()) {
            String compressedString = mUtils.compress(logMessage);
            // The response goes to the given listener, so callers choose whether the LOG case of
            // onResponse runs.
            APIClientBuilder.build(this).setLog(ticket, compressedString, listener);
        } else {
            stopProgressDialog();
        }
    }

    private void showConfiguringFragment() {
        if (!isFinishing()) {
            Fragment configuringFragment = ConfiguringFragment.init();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.flContainer);
            // add when the container is empty, replace otherwise, so only one fragment occupies
            // flContainer.
            if (f == null)
                ft.add(R.id.flContainer, configuringFragment);
            else
                ft.replace(R.id.flContainer, configuringFragment);
            // commitAllowingStateLoss lets the swap go through even after the activity state has
            // been saved, where commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    private void stopProgress() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.flContainer);
        if (fragment != null) {
            // Only the configuring fragment has a progress to stop; other fragments are left as
            // they are.
            if (fragment instanceof ConfiguringFragment) {
                ((ConfiguringFragment) fragment).stopProgress();
            }
        }
    }

    private void showTestUSSDFragment(String mobileOperator, String plan) {
        if (!isFinishing()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The manual-setup screen shows no logo or up arrow.
                actionBar.setLogo(null);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.manual_setup);
            }
            Fragment testUSSDFragment = ManualSetupFragment.init(mobileOperator, plan);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.flContainer);
            if (f == null)
                ft.add(R.id.flContainer, testUSSDFragment);
            else
                ft.replace(R.id.flContainer, testUSSDFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void showInformationFragment() {
        if (!isFinishing()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setLogo(R.drawable.ic_information_logo);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.information);
            }

            Fragment informationFragment = new InformationFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.flContainer);
            if (f == null)
                ft.add(R.id.flContainer, informationFragment);
            else
                ft.replace(R.id.flContainer, informationFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Public with a View parameter, the form of an android:onClick layout handler; no operator or
     * plan is known yet.
     */
    public void manualSetup(View view) {
        showTestUSSDFragment("unknown", "");
    }

    @Override
    public void onTestUSSD(final String ussdCode, final String operator, final String plan) {
        // An empty code is ignored.
        if (!ussdCode.isEmpty()) {
            mTypeRequest = TypeRequest.BALANCE;
            // Replaces the operator with one holding only the test balance code and the pattern
            // (.*), which matches any reply text, and stores it in MOBILE_OPERATOR over the saved
            // operator.
            mMobileOperator = new MobileOperator();
            mMobileOperator.setBalanceUSSD(ussdCode);
            mMobileOperator.setBalanceRegexp("(.*)");
            Gson gson = new Gson();
            mDataProvider.setParam(DataProvider.Params.MOBILE_OPERATOR, gson.toJson(mMobileOperator));

            // From here on USSD replies go to this test listener instead of the activity's own
            // callbacks.
            mUSSDReceiver.setUssdMessageListener(new UssdMessageListener() {
                @Override
                public void onMessageReceive(String message) {
                    // Each reply first cancels any CheckBalanceAlarm for this code.
                    CheckBalanceAlarm alarm = new CheckBalanceAlarm(ConfiguringActivity.this, ussdCode);
                    alarm.cancel();
                    switch (mTypeRequest) {
                        case BALANCE:
                            // An empty reply counts as a failed test.
                            if (message.isEmpty()) {
                                showFailTestDialog();
                            } else {
                                showSuccessTestDialog(message, ussdCode, operator, plan);
                            }
                            break;
                    }
                }

                @Override
                public void onErrorReceive(String errorMessage) {
                    CheckBalanceAlarm alarm = new CheckBalanceAlarm(ConfiguringActivity.this, ussdCode);
                    alarm.cancel();
                    showFailTestDialog();
                }
            });

            executeUssdRequest(ussdCode);
        }
    }

    private void showEnterNumberFragment(String userNumber) {
        // Without a known operator there is no country code to offer, so nothing is shown.
        if (mMobileOperator == null || !mMobileOperator.isExists()) {
            return;
        }

        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.flContainer);
            String number = "";
            if (!TextUtils.isEmpty(userNumber)) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // With a null region only international numbers starting with + parse; for
                    // example "+15551234567" gives national number 5551234567. Others throw, and
                    // the field stays empty.
                    Phonenumber.PhoneNumber phoneNumberInfo = phoneUtil.parse(userNumber, null);
                    number = String.valueOf(phoneNumberInfo.getNationalNumber());
                } catch (NumberParseException e) {
                    mUtils.d("NumberParseException");
                }
            }

            // The fragment gets the operator's country code and the national part separately.
            Fragment enterNumberFragment = EnterNumberFragment.init(mMobileOperator.getCountryCode(), number);
            FragmentTransaction ft = fm.beginTransaction();
            if (f == null) {
                ft.add(R.id.flContainer, enterNumberFragment);
            } else {
                ft.replace(R.id.flContainer, enterNumberFragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void confirmPhoneNumber(String phoneNumber) {
        // Stored before sendInfo, which reads it back from DataProvider.
        mDataProvider.setParam(DataProvider.Params.USER_NUMBER, phoneNumber);
        // Marks the request as manual for sendInfo.
        mIsManualNumber = true;
        sendInfo();
    }

    @Override
    public void onTimeout() {
        // When waiting runs out, the user types the number into an empty field.
        showEnterNumberFragment("");
    }
}
