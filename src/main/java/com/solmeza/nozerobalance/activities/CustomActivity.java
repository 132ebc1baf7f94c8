/*
 * Abstract base for the app's screens. It applies the stored locale and layout direction, inflates
 * the layout each subclass names, and installs an optional toolbar. It keeps one shared error
 * dialog in mDialog and a separate progress dialog. It builds the ticket request, and as the
 * network listener it writes the returned ticket, templates, operator and currency into
 * DataProvider. Most dialog helpers refuse to open while mDialog is showing, so the first dialog
 * shown wins. closeApplication turns off the SMS and balance broadcast receivers before finishing
 * every activity in the task.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.MainApplication;
import com.solmeza.nozerobalance.controllers.OnResponseListener;
import com.solmeza.nozerobalance.controllers.dao.CreditDAO;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Responses.GetTicketResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.model.Template;
import com.solmeza.nozerobalance.model.view.BalanceNotification;
import com.solmeza.nozerobalance.services.BalanceNotificationReceiver;
import com.solmeza.nozerobalance.services.SmsReceiver;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.LocaleHelper;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply the layout through getLayoutId and inherit the OnResponseListener callbacks.
 * The callbacks that are empty here act as no-op defaults to override.
 */
public abstract class CustomActivity extends AppCompatActivity implements OnResponseListener {

    /**
     * Shared helpers; set in onCreate, so lifecycle logging in onStart and later depends on
     * onCreate having run.
     */
    protected Utils mUtils;
    /**
     * The single slot for error, permission and update dialogs; each show method overwrites it
     * with the dialog it builds.
     */
    protected AlertDialog mDialog;
    /**
     * Kept apart from mDialog so that closeDialog and the early-return checks of the show methods
     * never touch the spinner.
     */
    protected AlertDialog progressDialog;
    protected Toolbar toolbar;

    /**
     * Key-value store for the ticket, tokens, operator and flags; read and written by the request
     * and response code below.
     */
    protected DataProvider mDataProvider;
    protected ApiFunctions mTicketTimeoutFunction;
    /**
     * Set only when Play Services reports a user-resolvable error, and dismissed in onStop so it
     * does not outlive the visible activity.
     */
    private Dialog googlePlayServicesError;

    /**
     * Passed to the Play Services error dialog; onActivityResult matches it and swallows that
     * result instead of forwarding it.
     */
    protected static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 2008;

    /**
     * Used both for setContentView and as the lookup id for the progress dialog's parent view.
     */
    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the inflated views take the chosen direction.
        Utils.setLayoutDirection(this);
        setContentView(getLayoutId());

        Utils.showLogs("LANGUAGE " + getClass().getSimpleName() + " onCreate()" + LocaleHelper.getLanguage(CustomActivity.this));

        mDataProvider = DataProvider.getInstance(this);
        mUtils = Utils.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        // Layouts without an R.id.toolbar view get no support action bar; toolbar then stays null
        // for subclasses.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mDataProvider = DataProvider.getInstance(this);
    }

    /**
     * Picks the direction from the first two characters of the default locale string. For example
     * "fa_IR" gives "fa" and RTL, while "en_US" gives "en" and LTR. The substring call needs a
     * locale string of at least two characters.
     */
    private void setLayoutDirection() {
        // View.setLayoutDirection exists only from API 17, so older devices keep the default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final String settingLan = Locale.getDefault().toString().substring(0, 2);
            if (settingLan.contains("fa") || settingLan.contains("ps")) {
                Utils.showLogs("LANGUAGE setLayoutDirection LAYOUT_DIRECTION_RTL");
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                Utils.showLogs("LANGUAGE setLayoutDirection LAYOUT_DIRECTION_LTR");
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns true only when airplane mode is off, the SIM reports READY and the operator is not
     * flagged as unavailable. Every false result also opens a blocking dialog whose OK button
     * finishes the activity, so callers should just stop on false.
     */
    protected boolean isMobileNetworkAvailable() {
        // Reads the Global airplane key through Settings.System with a default of 0, so a missing
        // setting counts as airplane mode off.
        int airplaneMode = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        if (airplaneMode == 0) {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Flags the operator when its code is empty or its name is exactly "Android". A null
            // operator code skips both tests and leaves the flag false.
            boolean isOperatorUnavailable = telephony.getNetworkOperator() != null
                    && (telephony.getNetworkOperator().equals("")
                    || telephony.getNetworkOperatorName().equals("Android"));

            if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY && (!isOperatorUnavailable)) {
                // Sim exists
                return true;
            } else {
                showNoSIMDialog();
                return false;
            }
        } else {
            showAirplaneModeDialog();
            return false;
        }
    }

    /**
     * Unlike the other show methods, this one dismisses whatever mDialog is showing and replaces
     * it, so the SIM error always appears.
     */
    private void showNoSIMDialog() {
        if (!isFinishing()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.sim_error) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            // The buttons exist only after show(), so recolouring happens here and is
            // null-guarded.
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Returns false for any status other than SUCCESS. Only user-resolvable errors also get the
     * non-cancelable recovery dialog; the others fail silently. onResume calls this on every
     * resume and ignores the result.
     */
    protected boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googlePlayServicesError = googleApiAvailability.getErrorDialog(activity, status, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                googlePlayServicesError.setCancelable(false);
                googlePlayServicesError.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Dismisses any mDialog first, then builds a new spinner only if none is showing, so repeated
     * calls do not stack dialogs. It is non-cancelable, so each call must be paired with
     * stopProgressDialog; onStop, onDestroy and onUpdateApp also stop it.
     */
    public void startProgressDialog() {
        if (!isFinishing()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.progress_dialog, (ViewGroup) findViewById(getLayoutId()));
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
                builder.setView(layout);
                progressDialog = builder.create();
                Window window = progressDialog.getWindow();
                if (window != null) {
                    // A transparent window background leaves only the inflated progress layout
                    // visible.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Safe to call when no progress dialog was ever created or it is already hidden.
     */
    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the version name, device id and a body built from the SIM data. The stored user number
     * is added as sim_number when it is non-empty. The reply arrives on this activity's onResponse
     * or on one of the error callbacks.
     */
    protected void sendGetTicketRequest() {
        String version = getString(R.string.version_name);
        String androidId = Utils.getInstance(this).getUniqueId();
        String userNumber = (String) mDataProvider.getParam(DataProvider.Params.USER_NUMBER);

        HashMap<String, Object> body = mUtils.getSimData();
        // getSimData may give null; an empty LinkedHashMap then keeps the request valid with only
        // the optional fields.
        if (body == null) {
            body = new LinkedHashMap<>();
        }

        if (userNumber != null && userNumber.length() > 0) {
            body.put("sim_number", userNumber);
        }

        // The casts assume DataProvider holds a Boolean and a non-null String for these keys; a
        // null Boolean would throw when unboxed.
        boolean sentTokenToServer = (boolean) mDataProvider.getParam(DataProvider.Params.SENT_TOKEN_TO_SERVER);
        String refreshedToken = (String) mDataProvider.getParam(DataProvider.Params.GCM_TOKEN_ID);
        // The push token is sent only until the server accepts SET_INFO, which flips
        // SENT_TOKEN_TO_SERVER to true in onResponse. An empty token is never sent.
        if (!sentTokenToServer && !refreshedToken.equals("")) {
            body.put("gcm_registration_id", refreshedToken);
        }
        APIClientBuilder.build(this).getTicket(version, androidId, body, this);
    }

    /**
     * Runtime permission requests exist only from API 23; older versions request nothing here.
     * Codes 4, 1 and 2 identify these requests in onRequestPermissionsResult, which subclasses
     * must match.
     */
    protected void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
        }
    }

    protected void requestPhonePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 1);
        }
    }

    protected void requestContactsPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
        }
    }

    /**
     * Skips when another mDialog is already showing. OK finishes the activity, because the app
     * cannot work without the mobile network.
     */
    protected void showAirplaneModeDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.airplane_mode_error) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDataProvider != null) {
            mDataProvider.apply();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view; a null view is ignored.
     */
    protected void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        mUtils.i("onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        mUtils.i("onStop()");
        // Dismisses the Play Services dialog and the spinner when the activity leaves the screen,
        // since both are attached to this activity's window.
        if (googlePlayServicesError != null && googlePlayServicesError.isShowing()) {
            googlePlayServicesError.dismiss();
        }
        stopProgressDialog();
        super.onStop();
    }

    @Override
    protected void onResume() {
        mUtils.i("onResume()");
        // Reports each screen by its concrete subclass name, so every subclass is tracked without
        // extra code.
        MainApplication.getInstance().trackScreenView(getClass().getSimpleName());
        // Rechecks on every resume, so a user returning from the Play Services recovery flow sees
        // the dialog again if the problem remains.
        this.isGooglePlayServicesAvailable(this);
        super.onResume();
    }

    @Override
    protected void onRestart() {
        mUtils.i("onRestart()");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs before super.onDestroy so neither stays attached to a window that
        // is being destroyed.
        stopProgressDialog();
        closeDialog();
        mUtils.i("onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mUtils.i("onPause()");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recovery result is consumed with no action; the next onResume performs the real
        // recheck. All other request codes go to super for fragments and subclasses.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {
        boolean isBanned = (boolean) mDataProvider.getParam(DataProvider.Params.IS_BANNED);
        if (isBanned) {
            mDataProvider.setParam(DataProvider.Params.IS_BANNED, false);
        }
        switch (function) {
            case GET_TICKET:
                // The cast relies on the API client delivering a GetTicketResponse for GET_TICKET.
                GetTicketResponse getTicketResponse = (GetTicketResponse) response;
                String ticket = getTicketResponse.getTicket();
                String refLink = getTicketResponse.getRefLink();
                mDataProvider.setParam(DataProvider.Params.TICKET, ticket);

                mDataProvider.setParam(DataProvider.Params.INSTALL_REF, refLink);

                List<Template> templates = getTicketResponse.getTemplates();
                // A null or empty template list leaves the previously stored TEMPLATES JSON
                // unchanged instead of clearing it.
                if (templates != null && !templates.isEmpty()) {
                    String json = new Gson().toJson(templates);
                    mDataProvider.setParam(DataProvider.Params.TEMPLATES, json);
                }

                MobileOperator networkOperator = getTicketResponse.getOperator();
                // Prefers getOperator and falls back to getNetworkOperator. saveOperator ignores
                // null, so if both are null the stored operator stays as it was.
                if (networkOperator != null) {
                    saveOperator(networkOperator);
                } else {
                    saveOperator(getTicketResponse.getNetworkOperator());
                }
                break;
            case SET_INFO:
                // Marks the push token as delivered, which stops sendGetTicketRequest from adding
                // gcm_registration_id again.
                mDataProvider.setParam(DataProvider.Params.SENT_TOKEN_TO_SERVER, true);
                break;
        }
    }

    /**
     * Stores the operator as JSON, with its currency under a separate key. A balance USSD code the
     * user saved earlier overrides the server's code before serialisation, so the user's choice
     * survives each ticket refresh.
     */
    private void saveOperator(MobileOperator networkOperator) {
        if (networkOperator != null) {
            mUtils.d(networkOperator.toString());
            Gson gson = new Gson();
            String balanceUssdCode = (String) mDataProvider.getParam(DataProvider.Params.BALANCE_USSD_CODE);
            if (!TextUtils.isEmpty(balanceUssdCode)) {
                networkOperator.setBalanceUSSD(balanceUssdCode);
            }
            mDataProvider.setParam(DataProvider.Params.MOBILE_OPERATOR, gson.toJson(networkOperator));

            mDataProvider.setParam(DataProvider.Params.CURRENCY, networkOperator.getCurrency());
        }
    }

    @Override
    public void onNoConnection(ApiFunctions function, Map<String, Object> body) {

    }

    @Override
    public void onServerError(ApiFunctions function, Map<String, Object> body) {

    }

    @Override
    public void onUpdateApp(ApiFunctions function) {
        stopProgressDialog();
        showUpdateDialog(true);
    }

    @Override
    public void onTopUpError(ApiFunctions function, StandardResponse response) {

    }

    @Override
    public void onEmailConfirmed() {

    }

    @Override
    public void onEmailConfirmError() {

    }

    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> body) {

    }

    @Override
    public void onBlacklist(ApiFunctions function) {
        mDataProvider.setParam(DataProvider.Params.IS_BANNED, true);
        showBanDialog();
    }

    /**
     * Only GET_TICKET is handled. The ticket is still stored, and IS_FIRST_START is set to true.
     * No dialog is shown here; subclasses may call showUnsupportedOperatorDialog.
     */
    @Override
    public void onUnsupportedOperator(ApiFunctions function, StandardResponse response) {
        switch (function) {
            case GET_TICKET:
                GetTicketResponse getTicketResponse = (GetTicketResponse) response;
                String ticket = getTicketResponse.getTicket();
                mDataProvider.setParam(DataProvider.Params.TICKET, ticket);
                mDataProvider.setParam(DataProvider.Params.IS_FIRST_START, true);
                break;
        }
    }

    /**
     * Shows the same sim_error text as the no-SIM dialog, but OK runs closeApplication instead of
     * just finishing this activity.
     */
    protected void showUnsupportedOperatorDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.sim_error) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    closeApplication();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            // The message view exists only after show(). Setting LinkMovementMethod makes links in
            // the message text respond to taps.
            final TextView textView = mDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Skip only dismisses, so the caller carries on without the permission. The positive button
     * runs the caller's listener, such as a new permission request.
     */
    protected void showPermissionDialog(DialogInterface.OnClickListener onClickListener) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.permission_dialog_title);
            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_1_message) + "\n");
            builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.back, onClickListener);
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Opens the system settings page for this package. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that page out of the back stack and the recents list after the user leaves it.
     */
    public void startInstalledAppDetailsActivity() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + this.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Shown when the permission can no longer be requested in place: the positive button leads to
     * the app's system settings, and the negative one finishes the activity.
     */
    protected void showPermissionExitDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.permission_dialog_title);
            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_2_message) + "\n");
            builder.setPositiveButton(R.string.menu_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startInstalledAppDetailsActivity();
                }
            });
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Same text as showPermissionDialog, but declining exits the activity instead of continuing
     * without the permission.
     */
    protected void showRequiredPermissionDialog(DialogInterface.OnClickListener onClickListener) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.permission_dialog_title);
            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_1_message) + "\n");
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.back, onClickListener);
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Refresh runs the caller's listener, which is typically a retry; Exit finishes the activity.
     */
    protected void showServerErrorDialog(DialogInterface.OnClickListener onClickListener) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.error_message) + "\n");
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.refresh, onClickListener);
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }


    /**
     * Informational only: OK dismisses and the activity stays open.
     */
    protected void showNotAvailableDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.not_available_feature_message) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * isForced picks the negative button: true gives Exit, which finishes the activity, and false
     * gives Cancel, which only dismisses. OK opens the app's store page in a new task and finishes
     * this activity in either mode.
     */
    protected void showUpdateDialog(boolean isForced) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.update_required) + "\n");

            if (isForced) {
                builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CustomActivity.this.finish();
                    }
                });
            } else {
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.solmeza.nozerobalance"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Opened from onBlacklist. OK calls closeApplication, so the receivers stay disabled after a
     * ban; the message view gets clickable links.
     */
    protected void showBanDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.ban_message) + "\n");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    closeApplication();
                }
            });
            mDialog = builder.create();
            mDialog.show();
            final TextView textView = mDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Disables the SMS and balance notification receivers before finishing. finishAffinity
     * finishes this activity and all activities below it in the task that share its affinity. The
     * balance notification is then hidden.
     */
    protected void closeApplication() {
        enableComponent(SmsReceiver.class, false);
        enableComponent(BalanceNotificationReceiver.class, false);
        finishAffinity();
        new BalanceNotification(this).hide();
    }

    /**
     * Changes the manifest component state through PackageManager. The state stays set after the
     * app closes, so receivers disabled here stay off until this is called with true.
     * DONT_KILL_APP keeps the process running while the change applies.
     */
    public void enableComponent(Class<?> className, boolean enable) {
        ComponentName receiver = new ComponentName(this, className);
        PackageManager pm = getPackageManager();
        int state;
        if (enable) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    protected void showNoInternetDialog(DialogInterface.OnClickListener onClickListener) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage("\n" + getString(R.string.check_connection) + "\n");
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CustomActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.refresh, onClickListener);
            mDialog = builder.create();
            mDialog.show();
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
            button = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(ContextCompat.getColor(this, R.color.button_text));
            }
        }
    }

    /**
     * Closes only mDialog; the spinner needs stopProgressDialog.
     */
    protected void closeDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Inserts the credit through the shared DAO instance; the insert runs synchronously on the
     * calling thread.
     */
    protected void saveCredits(Credit credit) {
        CreditDAO balanceDao = CreditDAOSQL.getInstance(this);
        balanceDao.insert(credit);
    }
}
