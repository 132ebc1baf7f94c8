/*
 * Account settings screen: the profile fields (first name, last name, email, low-balance
 * threshold) are loaded from mDataProvider, edited here, and on leaving are validated and sent
 * with APIClientBuilder.setInfo when they differ from the stored values. Every server call passes
 * this activity as the callback, and results return through onResponse keyed by ApiFunctions.
 * Ticket timeouts, lost connections and server errors all lead back to resendRequest, which
 * rebuilds the call from current state. The checkboxes write their settings at once. The language
 * spinner restarts the app task, and a confirmed account deletion wipes local data and ends the
 * process.
 */
package com.solmeza.nozerobalance.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.LanguageAdapter;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Language;
import com.solmeza.nozerobalance.model.Responses.CheckEmailConfirmationResponse;
import com.solmeza.nozerobalance.model.Responses.GetDeleteAccountResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.model.view.BalanceNotification;
import com.solmeza.nozerobalance.services.BalanceWidgetLarge;
import com.solmeza.nozerobalance.services.BalanceWidgetMedium;
import com.solmeza.nozerobalance.services.BalanceWidgetSmall;
import com.solmeza.nozerobalance.services.BalanceWidgetXLarge;
import com.solmeza.nozerobalance.services.UpdateBalanceWidgetService;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.LanguageRepository;
import com.solmeza.nozerobalance.utils.LocaleHelper;
import com.solmeza.nozerobalance.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks for tvDeleteAccount and tvLearnMore through onClick, and overrides the network
 * callbacks that APIClientBuilder invokes on this activity.
 */
public class MenuAccountActivity extends CustomActivity implements View.OnClickListener {

    private static final String TAG = "MenuAccountActivity";
    private EditText etFName, etLName, etEmail, etLowBalance;
    private TextView tvEmailConfirmations;
    /**
     * Remembers which call hit a ticket timeout so the GET_TICKET response can replay it; written
     * only in onTicketTimeout.
     */
    private ApiFunctions mTicketTimeoutFunction;
    /**
     * Starts true so the confirmation link stays hidden until a CHECK_EMAIL_CONFIRMATION response
     * reports the stored address as unconfirmed.
     */
    private boolean isCheckedEmail = true;
    private TextView tvDeleteAccount, tvLearnMore;


    /**
     * Inclusive bounds checked by isInfoValidate; 999999999 still fits in an int, so values just
     * above it parse and fail only the range check.
     */
    private static final int MIN_LOW_BALANCE = 1;
    private static final int MAX_LOW_BALANCE = 999999999;

    /**
     * Counts onItemSelected events on the language spinner; only the second and later ones act.
     */
    private int skipFirstItemSelected = 0;
    /**
     * Value of getDeleted() that means the server removed the account; any other value shows the
     * error dialog.
     */
    private static final int STATUS_ACCOUNT_DELETED = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_menu_account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // toolbar is inherited and may be absent from this layout, hence the null check.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
        }

        final ActionBar ab = getSupportActionBar();

        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.menu_account_title);
        }

        etFName = findViewById(R.id.etFName);
        etLName = findViewById(R.id.etLName);
        etEmail = findViewById(R.id.etEmail);
        etLowBalance = findViewById(R.id.etLowBalance);
        tvEmailConfirmations = findViewById(R.id.tvEmailConfirmations);

        CheckBox cbSetNotification = findViewById(R.id.cbSetNotification);
        Boolean isEnableBalanceNotifications =
                (Boolean) mDataProvider.getParam(DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS);
        // Set before the listener is attached, so loading the stored value does not fire
        // onCheckedChanged and write it back.
        cbSetNotification.setChecked(isEnableBalanceNotifications);
        cbSetNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applied and saved immediately, separately from the profile save done on back
                // navigation.
                new BalanceNotification(MenuAccountActivity.this).setEnabled(isChecked);
                mDataProvider.setParam(DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS, isChecked);
            }
        });

        CheckBox cbSetAdwall = findViewById(R.id.cbSetAdwall);
        cbSetAdwall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showNotAvailableDialog();
                    // Unchecking re-enters this listener with isChecked false, which does nothing,
                    // so there is no loop and the box can never stay checked.
                    cbSetAdwall.setChecked(false);
                }
            }
        });

        CheckBox chbSync = findViewById(R.id.chbSync);
        Boolean isSyncShown =
                (Boolean) mDataProvider.getParam(DataProvider.Params.IS_SYNC_SHOWN);
        // Inverted mapping: a checked box stores IS_SYNC_SHOWN as false, and an unchecked one
        // stores true.
        chbSync.setChecked(!isSyncShown);
        chbSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDataProvider.setParam(DataProvider.Params.IS_SYNC_SHOWN, !isChecked);
            }
        });

        etLowBalance.setSelection(etLowBalance.getText().toString().length());
        etLowBalance.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Keeps digits only, e.g. "1,5a0" becomes "150".
                final String input = s.toString().replaceAll("\\D", "");

                // setText fires onTextChanged again; on that second pass the text is already
                // clean, so this comparison stops the recursion.
                if (!input.equals(etLowBalance.getText().toString())) {
                    etLowBalance.setText(input);
                    // setText moves the cursor to the start, so it is put back after the last
                    // digit.
                    etLowBalance.setSelection(etLowBalance.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // The link is shown only while the field holds exactly the stored email, the last
                // check said it is unconfirmed, and the field is not empty; typing a different
                // address hides it.
                if (s.toString().equals((String) mDataProvider.getParam(DataProvider.Params.EMAIL)) &&
                        !isCheckedEmail && !(s.toString().length() == 0)) {

                    tvEmailConfirmations.setVisibility(View.VISIBLE);

                } else {

                    tvEmailConfirmations.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvDeleteAccount = findViewById(R.id.tvDeleteAccount);
        tvDeleteAccount.setOnClickListener(this);

        tvLearnMore = findViewById(R.id.tvLearnMore);
        // Html.fromHtml turns the resource text into plain text, and the whole result is then
        // underlined.
        SpannableString str = new SpannableString(Html.fromHtml(tvLearnMore.getText().toString()).toString());
        str.setSpan(new UnderlineSpan(), 0, tvLearnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLearnMore.setText(str);
        tvLearnMore.setOnClickListener(this);

        tvEmailConfirmations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestEmailConfirmation();
            }
        });

        String currency = (String) mDataProvider.getParam(DataProvider.Params.CURRENCY);
        ((TextView)findViewById(R.id.tvCurrency)).setText(currency);

        // Runs after the watchers are attached, so the loaded low balance passes through the digit
        // filter and the email watcher hides the link, because isCheckedEmail is still true.
        getFields();


        initLanguageListView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeated each time the screen becomes visible while the stored flag is false, so a
        // confirmation done elsewhere is picked up on return.
        Boolean isEmailConfirmed = (Boolean) mDataProvider.getParam(DataProvider.Params.IS_EMAIL_CONFIRMED);

        if (!isEmailConfirmed) {

            checkEmailConfirmation();
        }
    }


    /**
     * Shows progress and asks the server about the stored ticket; the CHECK_EMAIL_CONFIRMATION
     * branch of onResponse stops the progress and updates the link.
     */
    private void checkEmailConfirmation() {

        startProgressDialog();

        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).checkEmailConfirmation(ticket, this);
    }


    /**
     * Asks the server to start confirmation for the current ticket; the REQUEST_EMAIL_CONFIRMATION
     * branch of onResponse stops the progress and shows the notice dialog.
     */
    private void requestEmailConfirmation() {

        startProgressDialog();

        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).requestEmailConfirmation(ticket, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow goes through the same save-and-validate path as the back
                // key.
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Compares editor contents with stored values. An empty email field never counts as a change,
     * because sendInfo and storeFields skip empty emails. An unparsable low balance, e.g. "" or
     * "3000000000", throws NumberFormatException and reports a change, which sends onBackPressed
     * into validation, where the field gets its error.
     */
    private boolean isDataChanged() {


        Integer lowBalance = (Integer) mDataProvider.getParam(DataProvider.Params.LOW_BALANCE);
        String firstName = (String) mDataProvider.getParam(DataProvider.Params.FIRST_NAME);
        String lastName = (String) mDataProvider.getParam(DataProvider.Params.LAST_NAME);
        String email = (String) mDataProvider.getParam(DataProvider.Params.EMAIL);

        String etEmailStr = etEmail.getText().toString();



        try {

            boolean isSame = Integer.parseInt(etLowBalance.getText().toString()) == lowBalance &&
                    etFName.getText().toString().equals(firstName) &&
                    etLName.getText().toString().equals(lastName);

            if (!TextUtils.isEmpty(etEmailStr)) {

                isSame = isSame && etEmailStr.equals(email);
            }

            return !isSame;

        } catch (NumberFormatException e) {
            mUtils.d("isDataChange exception: " + e.toString());
            return true;

        }
    }

    /**
     * Runs every check even after a failure, so each bad field shows an error; requestFocus is
     * called per failure, so the last failing field in order (first name, last name, email, low
     * balance) ends up focused. Names need at least two characters and must match
     * Expressions.NAME; email is optional.
     */
    private boolean isInfoValidate() {

        int lowBalance = 0;
        boolean isError = false;

        if (!(etFName.getText().length() > 1) || !Utils.regExp(etFName.getText().toString(), Utils.Expressions.NAME)) {
            etFName.requestFocus();
            etFName.setError(getText(R.string.field_error));
            isError = true;
        }

        if (!(etLName.getText().length() > 1) || !Utils.regExp(etLName.getText().toString(), Utils.Expressions.NAME)) {

            etLName.requestFocus();
            etLName.setError(getText(R.string.field_error));
            isError = true;
        }

        if (etEmail.getText().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {

            etEmail.requestFocus();
            etEmail.setError(getText(R.string.field_error));
            isError = true;
        }

        if (!Utils.regExp(etLowBalance.getText().toString(), Utils.Expressions.LOW_BALANCE)) {

            etLowBalance.requestFocus();
            etLowBalance.setError(getText(R.string.field_error));
            isError = true;
        }

        try {
            // If parsing fails, lowBalance stays 0, so the range check below flags the field
            // again.
            lowBalance = Integer.parseInt(etLowBalance.getText().toString());


        } catch (NumberFormatException e) {
            etLowBalance.requestFocus();
            etLowBalance.setError(getText(R.string.field_error));
            isError = true;
        }

        // Example: "0" parses but is below MIN_LOW_BALANCE; "1000000000" parses but exceeds
        // MAX_LOW_BALANCE; both fail.
        if ((etLowBalance.getText().toString().length() < 1) || (lowBalance < MIN_LOW_BALANCE) || (lowBalance > MAX_LOW_BALANCE)) {

            etLowBalance.requestFocus();
            etLowBalance.setError(getText(R.string.field_error));
            isError = true;
        }


        return !isError;

    }

    /**
     * Expects isInfoValidate to have passed, since parseInt here has no catch. An empty email is
     * left out of the map. The reply arrives as SET_INFO, and the screen stays open until then.
     */
    private void sendInfo() {

        startProgressDialog();
        int lowBalance = Integer.parseInt(etLowBalance.getText().toString());
        HashMap<String, Object> data = new HashMap<>();

        data.put("firstname", etFName.getText().toString());
        data.put("lastname", etLName.getText().toString());
        data.put("low_balance", lowBalance);

        String email = etEmail.getText().toString();
        if (!TextUtils.isEmpty(email)) {

            data.put("email", email);
        }

        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);

        APIClientBuilder.build(this).setInfo(ticket, data, this);
    }

    /**
     * String.valueOf on a null LOW_BALANCE gives "null", which the digit watcher reduces to an
     * empty field.
     */
    private void getFields() {

        etFName.setText((String) mDataProvider.getParam(DataProvider.Params.FIRST_NAME));
        etLName.setText((String) mDataProvider.getParam(DataProvider.Params.LAST_NAME));
        etEmail.setText((String) mDataProvider.getParam(DataProvider.Params.EMAIL));
        etLowBalance.setText(String.valueOf(mDataProvider.getParam(DataProvider.Params.LOW_BALANCE)));
    }

    /**
     * Called only after a successful SET_INFO. It resets IS_EMAIL_CONFIRMED on every save, even
     * when the email is unchanged, so the next onStart checks again. An empty email field keeps
     * the stored address.
     */
    private void storeFields() {

        mDataProvider.setParam(DataProvider.Params.FIRST_NAME, etFName.getText().toString());
        mDataProvider.setParam(DataProvider.Params.LAST_NAME, etLName.getText().toString());
        mDataProvider.setParam(DataProvider.Params.LOW_BALANCE, Integer.parseInt(etLowBalance.getText().toString()));
        mDataProvider.setParam(DataProvider.Params.IS_EMAIL_CONFIRMED, false);

        String email = etEmail.getText().toString();

        if (!TextUtils.isEmpty(email)) {

            mDataProvider.setParam(DataProvider.Params.EMAIL, email);
        }

    }

    /**
     * Changed and valid data is sent, and the screen closes later in onResponse. Unchanged and
     * valid data just leaves. Invalid input keeps the screen open with field errors, and the
     * information dialog is added only when a name is empty, e.g. a new profile with no stored
     * names.
     */
    @Override
    public void onBackPressed() {

        if (isDataChanged()) {

            if (isInfoValidate()) {

                sendInfo();

            } else if (TextUtils.isEmpty(etFName.getText().toString()) || TextUtils.isEmpty(etLName.getText().toString())) {

                hideKeyboard(etFName);

                showInformationDialog();
            }

        } else {

            if (isInfoValidate()) {

                hideKeyboard(etLowBalance);
                hideKeyboard(etEmail);
                hideKeyboard(etFName);
                hideKeyboard(etLName);

                super.onBackPressed();

            } else if (TextUtils.isEmpty(etFName.getText().toString()) || TextUtils.isEmpty(etLName.getText().toString())) {

                hideKeyboard(etFName);

                showInformationDialog();
            }
        }
    }

    /**
     * Not cancelable, so the user must pick: OK returns to editing, Cancel closes the screen
     * without saving.
     */
    private void showInformationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        String message = getString(R.string.account_dialog_message);
        builder.setMessage("\n" + message + "\n");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int id) {

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                finish();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // AlertDialog buttons exist only after show(), so they are recolored here rather than on
        // the builder.
        Button a = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (a != null) {

            a.setTextColor(ContextCompat.getColor(this, R.color.button_text));

        }

        Button b = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (b != null) {

            b.setTextColor(ContextCompat.getColor(this, R.color.button_text));

        }
    }

    /**
     * Gathers the ids of all four widget providers into one array in the order small, medium,
     * large, xlarge. Example: 2 small and 1 medium put the medium id at index 2 and any large ids
     * from index 3. The service is started even when the array is empty.
     */
    private void updateWidgets() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] smallWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetSmall.class));
        int[] mediumWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetMedium.class));
        int[] largeWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetLarge.class));
        int[] xlargeWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BalanceWidgetXLarge.class));

        int[] appWidgetIds = new int[smallWidgetIds.length +
                mediumWidgetIds.length + largeWidgetIds.length + xlargeWidgetIds.length];

        System.arraycopy(smallWidgetIds, 0, appWidgetIds, 0, smallWidgetIds.length);
        System.arraycopy(mediumWidgetIds, 0, appWidgetIds, smallWidgetIds.length, mediumWidgetIds.length);
        System.arraycopy(largeWidgetIds, 0, appWidgetIds, smallWidgetIds.length + mediumWidgetIds.length, largeWidgetIds.length);
        System.arraycopy(xlargeWidgetIds, 0, appWidgetIds, smallWidgetIds.length + mediumWidgetIds.length + largeWidgetIds.length, xlargeWidgetIds.length);


        Intent updateIntent = new Intent(this, UpdateBalanceWidgetService.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        startService(updateIntent);
    }


    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {


        switch (function) {


            case SET_INFO:

                // Saved before finishing, so the notification setting and widget refresh below use
                // the new values.
                storeFields();
                stopProgressDialog();

                hideKeyboard(etLowBalance);
                hideKeyboard(etEmail);
                hideKeyboard(etFName);
                hideKeyboard(etLName);

                boolean isEnableBalanceNotifications =
                        (Boolean) mDataProvider.getParam(DataProvider.Params.IS_ENABLE_BALANCE_NOTIFICATIONS);

                BalanceNotification balanceNotification = new BalanceNotification(this);
                balanceNotification.setEnabled(isEnableBalanceNotifications);

                updateWidgets();
                finish();
                break;


            case CHECK_EMAIL_CONFIRMATION:

                CheckEmailConfirmationResponse checkEmailConfirmationResponse =
                        (CheckEmailConfirmationResponse) response;

                // Treated as unconfirmed only when the server data is not "1" and a stored email
                // exists; with no stored email, the flag is set true and the link stays hidden.
                if (!checkEmailConfirmationResponse.data.equals("1") &&
                        !((String) mDataProvider.getParam(DataProvider.Params.EMAIL)).
                                equals("")) {

                    mDataProvider.setParam(DataProvider.Params.IS_EMAIL_CONFIRMED, false);
                    isCheckedEmail = false;
                    tvEmailConfirmations.setVisibility(View.VISIBLE);

                    // The two-argument fromHtml exists from API 24; older versions use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        tvEmailConfirmations.setText(Html.fromHtml(getString(R.string.email_conf),
                                Html.FROM_HTML_MODE_LEGACY));

                    } else {

                        tvEmailConfirmations.setText(Html.fromHtml(getString(R.string.email_conf)));
                    }

                } else {

                    mDataProvider.setParam(DataProvider.Params.IS_EMAIL_CONFIRMED, true);
                    isCheckedEmail = true;
                    tvEmailConfirmations.setVisibility(View.GONE);
                }

                stopProgressDialog();
                break;

            case REQUEST_EMAIL_CONFIRMATION:

                stopProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.email_conf_dialog_title);
                String message = getString(R.string.email_conf_dialog_message);
                builder.setMessage("\n" + message + "\n");

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int id) {

                        dialog.dismiss();

                    }
                });

                mDialog = builder.create();
                mDialog.show();
                Button a = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                if (a != null) {

                    a.setTextColor(ContextCompat.getColor(this, R.color.button_text));

                }
                break;


            case GET_TICKET:
                stopProgressDialog();
                // The base class handles the new ticket first, then the call that timed out is
                // replayed from mTicketTimeoutFunction.
                super.onResponse(function, response);

                resendRequest(mTicketTimeoutFunction);
                break;

            case DELETE_ACCOUNT:

                GetDeleteAccountResponse getDeleteAccountResponse = (GetDeleteAccountResponse) response;
                int getDeleteAccountResponseStatus = getDeleteAccountResponse.getDeleted();
                // Only an exact STATUS_ACCOUNT_DELETED wipes local data; other statuses leave
                // everything in place.
                if (getDeleteAccountResponseStatus == STATUS_ACCOUNT_DELETED) {

                    deleteAccount(this);

                } else {

                    showResponseErrorDialog();
                }

                break;
        }
    }

    @Override
    public void onNoConnection(final ApiFunctions function, Map<String, Object> params) {

        showNoInternetDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    /**
     * Re-issues a call by function. The email cases stop the running progress dialog first,
     * because the methods they call start a new one. DELETE_ACCOUNT has no case, so nothing is
     * sent for it.
     */
    private void resendRequest(ApiFunctions function) {

        switch (function) {

            case SET_INFO:

                sendInfo();
                break;

            case CHECK_EMAIL_CONFIRMATION:

                stopProgressDialog();
                checkEmailConfirmation();
                break;

            case REQUEST_EMAIL_CONFIRMATION:

                stopProgressDialog();
                requestEmailConfirmation();
                break;


            case GET_TICKET:

                startProgressDialog();
                sendGetTicketRequest();
                break;
        }
    }

    /**
     * Starts the chain onTicketTimeout, then sendGetTicketRequest, then onResponse GET_TICKET,
     * then resendRequest with the remembered function.
     */
    @Override
    public void onTicketTimeout(ApiFunctions function, Map<String, Object> params) {

        mTicketTimeoutFunction = function;
        sendGetTicketRequest();
    }

    @Override
    public void onServerError(final ApiFunctions function, Map<String, Object> params) {

        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    /**
     * Builds Language items from two parallel arrays (abbreviations and names) and preselects the
     * current locale's first two letters, e.g. "en_US" becomes "en". getPosition returns -1 when
     * there is no match, and the selection is then left alone.
     */
    private void initLanguageListView() {

        Spinner spinner = (Spinner) findViewById(R.id.spnLanguage);

        String[] languages = getResources().getStringArray(R.array.languages);
        String[] languagesAbbr = getResources().getStringArray(R.array.languages_abbreviation);
        LanguageRepository languageRepository = new LanguageRepository(languagesAbbr, languages);

        List<Language> languageList = languageRepository.getLanguages();

        final LanguageAdapter languageAdapter = new LanguageAdapter(this,
                R.layout.spinner_dropdown, languageList);

        spinner.setAdapter(languageAdapter);

        String language = LocaleHelper.getLanguage(this);
        String abbr = language.substring(0, 2);
        Language languageModel = languageRepository.getByAbbr(abbr);
        int position = languageAdapter.getPosition(languageModel);

        Utils.showLogs(TAG+"languageAbbr = "+ language.substring(0, 2) + " , language = "+languageModel+ " , position = "+position);
        if(position != -1){
            spinner.setSelection(position);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int localPosition, long id) {

                // The spinner fires once on setup; only later selections change the language
                skipFirstItemSelected++;
                if (skipFirstItemSelected > 1) {

                    Language lang = languageAdapter.getItem((int)id);

                    String currentLocale = LocaleHelper.getLanguage(MenuAccountActivity.this);
                    // Compares the full current locale string with the abbreviation, ignoring
                    // case, so re-choosing the active language does nothing.
                    if (lang != null && !currentLocale.equalsIgnoreCase(lang.getAbbreviation())) {

                        // The new locale is stored first, then the app is restarted so it takes
                        // effect.
                        LocaleHelper.setLocale(MenuAccountActivity.this, lang.getAbbreviation()).getResources();

                        goToMainTabActivity();
                    }
                } else {
                    Utils.showLogs("SKIP FIRST CALL onItemSelected in language spinner");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void goToMainTabActivity() {

        Utils.showLogs(TAG+"goToMainTabActivity()");
        Intent intent = new Intent(this, MainTabActivity.class);
        // NEW_TASK with CLEAR_TASK discards every activity in the task, so no screen built under
        // the old language stays on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvLearnMore:
                Intent i = new Intent(this, WebViewActivity.class);
                // WebViewActivity reads the "LOAD" and "LINK" extras to decide what to show.
                i.putExtra("LOAD", "PRIVACY_LINK");
                i.putExtra("LINK", getString(R.string.privacy));
                startActivity(i);
                break;

            case R.id.tvDeleteAccount:
                showWarningDialog();
                break;
        }
    }

    /**
     * Yes sends the delete request straight away with no progress dialog; No only dismisses.
     * Button colors are set in OnShowListener because the buttons exist only once the dialog is
     * shown.
     */
    private void showWarningDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_account_confirmation_dialog))
                .setCancelable(false);

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                deleteAccountRequest();
            }
        });

        mDialog = builder.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.button_text));

                mDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.button_text));
            }
        });

        mDialog.show();

    }

    /**
     * Local data is cleared before the cache and the process ends last, so nothing of the account
     * remains when the app next starts.
     */
    private void deleteAccount(Context context){

        //Clear application data
        DataProvider.getInstance(context).clearAllData(context);
        //Remove application cache
        deleteCache(context);
        //Close application
        closeApp();
    }



    private void closeApp() {

        // finishAffinity closes this activity and those below it in the task, and System.exit then
        // ends the process.
        finishAffinity();
        System.exit(0);
    }

    /**
     * Any exception is printed and swallowed; deleteAccount still goes on to closeApp.
     */
    private void deleteCache(Context context) {

        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: a directory is deleted only after all its children. It stops at the first
     * failure, leaving later entries in place, and returns false for null or for a path that is
     * neither file nor directory.
     */
    private boolean deleteDir(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }

    }

    /**
     * The outcome comes back in the DELETE_ACCOUNT branch of onResponse.
     */
    private void deleteAccountRequest() {

        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).deleteAccount(ticket, this);
    }

    /**
     * Shown when the server did not confirm the deletion; the account and local data are left as
     * they were.
     */
    private void showResponseErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_account_response_error_dialog))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        mDialog = builder.create();
        mDialog.show();


        Button a = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (a != null) {

            a.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }

}
