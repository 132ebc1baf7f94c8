/*
 * Lets the user send a mobile top-up to a phone number in the operator's country, paid for with
 * the user's credits. The number is typed or picked from contacts. The check button asks the
 * server for the top-up price, and the GET_TOPUP_INFO answer decides whether the top-up button is
 * enabled and stores the amount used later. Pressing top-up validates the number, asks for
 * confirmation and sends the request. A successful TOP_UP raises the daily counter and reloads
 * invites, whose answer refreshes the cached balance and closes the screen. Every API call reports
 * back through onResponse or the error callbacks, which can retry through resendRequest.
 */
package com.solmeza.nozerobalance.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.controllers.LocationManager;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Responses.GetInvitesResponse;
import com.solmeza.nozerobalance.model.Responses.GetTopupInfoResponse;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.Map;

public class TopupActivity extends CustomActivity {
    /**
     * Daily cap on top-ups: setTopupButton enables top-up only while the stored TOP_UPS_PER_DAY
     * count is below this, so counts 0 to 4 allow it and 5 blocks it.
     */
    private static final int TOP_UP_LIMITATION = 5;
    private TextView mTvCreditBalance;
    private EditText mEtNumber;
    private Button mBtnTopUp;
    /**
     * Last number built by topUp, kept so resendRequest can send TOP_UP again with it.
     */
    private Phonenumber.PhoneNumber mPhoneNumber;
    /**
     * Name and parsed number of the last picked contact; topUpNumber shows the name only when the
     * confirmed number equals mTransferContactPhone.
     */
    private String mTransferContactName;
    private Phonenumber.PhoneNumber mTransferContactPhone;
    private Button mCheckTopupButton;
    private TextView mTvCountryCode;
    private GetInvitesResponse mInvitesResponse;
    /**
     * Dialling code of the stored mobile operator; it stays 0 when none is stored, the country
     * label is then not set, and picked contacts are compared against 0.
     */
    private int mCountryCode = 0;
    /**
     * Price details from the latest GET_TOPUP_INFO answer; until one arrives they stay 0 and
     * empty, and mTopupAmount is the amount topUpRequest sends.
     */
    private float mTopupAmount = 0;
    private String mTopupCurrency = "";
    private int mTopupCredits = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.top_up_title));
        }
        mCheckTopupButton = findViewById(R.id.checkTopupButton);
        mEtNumber = findViewById(R.id.etNumber);
        mBtnTopUp = findViewById(R.id.btnTopup);
        mBtnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topUp();
            }
        });
        // Top-up starts disabled; only a GET_TOPUP_INFO answer showing enough credits and daily
        // room enables it.
        mBtnTopUp.setEnabled(false);

        mTvCreditBalance = findViewById(R.id.tvCreditBalance);
        mTvCountryCode = findViewById(R.id.tvCountryCode);
        ImageButton imageButton = findViewById(R.id.ibPhoneBook);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNumberFromContacts();
            }
        });
        // Requests location permission, or starts location sending straight away if it is already
        // granted.
        checkLocationPermissions();
        // The balance shown at start comes from the cached invites JSON; Gson turns a null string
        // into null, and fillData then leaves the label as it is.
        String jsonData = (String) mDataProvider.getParam(DataProvider.Params.INVITES);
        Gson gson = new Gson();
        GetInvitesResponse response = gson.fromJson(jsonData, GetInvitesResponse.class);
        String jsonOperator = (String) mDataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR);
        MobileOperator mobileOperator = gson.fromJson(jsonOperator, MobileOperator.class);
        if (mobileOperator != null) {
            mCountryCode = mobileOperator.getCountryCode();
        }
        fillData(response);
        // Any edit, including a picked contact filling the field, disables top-up and enables the
        // check button, so the price must be fetched again for the new number.
        mEtNumber.addTextChangedListener(mTextWatcher);
        mCheckTopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field sends no request.
                if (!mEtNumber.getText().toString().isEmpty()) {
                    getTopupInfo(mEtNumber.getText().toString());
                }
            }
        });
        if (mCountryCode != 0) {
            mTvCountryCode.setText(Utils.convertCountryCode(mCountryCode));
        }
    }

    /**
     * Shows the progress dialog and asks the server for the price for targetPhone with the stored
     * ticket; the answer arrives in onResponse as GET_TOPUP_INFO, where the dialog is stopped.
     */
    private void getTopupInfo(String targetPhone) {
        startProgressDialog();
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).getTopupInfo(ticket, targetPhone, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};
        // 1006 is the code used by getNumberFromContacts; a cancelled pick brings no data and is
        // ignored.
        if (requestCode == 1006 && data != null) {
            Uri contactUri = data.getData();
            if (contactUri != null) {
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(
                            contactUri, projection, null, null, null);
                    // Only the first row of the picked contact is read.
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String selectedNumber = cursor.getString(numberIndex);
                        String contactName = cursor.getString(nameIndex);
                        showSelectedNumber(selectedNumber, contactName);
                    }
                } catch (Exception e) {
                    // Query or column errors are only logged, and the field is left unchanged.
                    mUtils.d(e.getMessage());
                } finally {
                    // Closed in finally so the cursor is released even if reading fails.
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 2 is handled as the contacts permission and 4 as coarse location.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once granted, the picker the user asked for is opened.
                    getNumberFromContacts();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TopupActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.permission_dialog_title);
                    // Below Android M no dialog is built or shown, so a denial there does nothing
                    // visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A rationale still being allowed means the permission can be asked again;
                        // Skip then asks again and Back only closes.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_1_message) + "\n");
                            builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    requestContactsPermissions();
                                }
                            });
                            builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // Otherwise the system will not ask again, so only an explanatory
                            // message with OK is shown.
                            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_2_message) + "\n");
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        mDialog = builder.create();
                        mDialog.show();
                        // Dialog buttons exist only once the dialog is shown, so they are coloured
                        // after show().
                        Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (positiveBtn != null) {
                            positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
                        }
                        Button negativeBtn = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (negativeBtn != null) {
                            negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
                        }
                    }
                }
            }
            break;

            case 4: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once granted, location sending starts.
                    LocationManager mLocationProvider = new LocationManager(this);
                    mLocationProvider.initSendLocation();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Denied but still askable: explain and request again on confirm; a denial
                    // that can no longer be asked gets no dialog.
                    showPermissionDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestLocationPermission();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard(mEtNumber);
        super.onBackPressed();
    }

    /**
     * Keeps the invites answer and shows its credit count through the balance_integer format; null
     * input changes nothing.
     */
    private void fillData(GetInvitesResponse response) {
        mUtils.d("response: " + response);
        if (response != null) {
            mInvitesResponse = response;
            String currency = getString(R.string.credits_currency);
            String creditBalanceText = String.format(getString(R.string.balance_integer), response.getCredits(), currency);
            mTvCreditBalance.setText(creditBalanceText);
        }
    }

    /**
     * Builds the number from the country label without its plus sign and the typed digits, e.g.
     * "+34" and "612345678" give country 34 and national number 612345678, then validates it with
     * libphonenumber. Text that does not parse as a number, such as an empty field, lands in the
     * catch; parseLong drops leading zeros of the typed digits.
     */
    private void topUp() {
        if (mTvCountryCode != null && mEtNumber != null) {
            String countryCode = mTvCountryCode.getText().toString().replaceAll("[+]", "");
            String phone = mEtNumber.getText().toString();
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Stored in the field before validation, so a TOP_UP retry can reuse it.
                mPhoneNumber = new Phonenumber.PhoneNumber();
                mPhoneNumber.setCountryCode(Integer.parseInt(countryCode));
                mPhoneNumber.setNationalNumber(Long.parseLong(phone));
                if (phoneUtil.isValidNumber(mPhoneNumber)) {
                    mEtNumber.setError(null);
                    topUpNumber(mPhoneNumber);
                } else {
                    mEtNumber.setError(getString(R.string.field_error));
                    mEtNumber.requestFocus();
                }
            } catch (NumberFormatException e) {
                mEtNumber.setError(getString(R.string.field_error));
                mEtNumber.requestFocus();
            }
        }
    }

    /**
     * Asks for confirmation before credits are spent; only Yes sends the request.
     */
    private void topUpNumber(final Phonenumber.PhoneNumber phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TopupActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        String message;
        // PhoneNumber.equals compares the parsed fields, so the contact name appears only while
        // the typed number still matches the picked contact.
        if (mTransferContactPhone != null
                && mTransferContactPhone.equals(phoneNumber)
                && mTransferContactName != null) {
            message = "\n"
                    + String.format(getString(R.string.top_up_confirm_with_name),
                    phoneNumber.getCountryCode(), phoneNumber.getNationalNumber(), mTopupAmount, mTopupCurrency, mTransferContactName)
                    + "\n";
        } else {
            message = "\n"
                    + String.format(getString(R.string.top_up_confirm),
                    phoneNumber.getCountryCode(), phoneNumber.getNationalNumber(), mTopupAmount, mTopupCurrency)
                    + "\n";
        }
        builder.setMessage(message);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                topUpRequest(phoneNumber);
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
        Button negativeBtn = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeBtn != null) {
            negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }

    /**
     * Sends the number as country code followed by national digits, e.g. 34 and 612345678 become
     * "34612345678", and the amount as String.valueOf of the float, e.g. 5.0f becomes "5.0". A
     * null number sends nothing.
     */
    private void topUpRequest(final Phonenumber.PhoneNumber phoneNumber) {
        if (phoneNumber != null) {
            startProgressDialog();
            String phone = String.valueOf(phoneNumber.getCountryCode()) +
                    phoneNumber.getNationalNumber();
            String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
            APIClientBuilder.build(this).topUp(ticket, String.valueOf(mTopupAmount), phone, this);
        }
    }

    /**
     * Fills the field from a picked contact. The number is parsed with the stored SIM country as
     * the default region, so a local number without a plus sign gets that country's code. A result
     * whose country code differs from mCountryCode is rejected and the field cleared, though the
     * name and parsed number are still kept. An empty or null number does nothing.
     */
    public void showSelectedNumber(final String number, final String contactName) {
        if (number != null && number.length() > 0) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                String simCountry = (String) mDataProvider.getParam(DataProvider.Params.SIM_COUNTRY);
                mTransferContactName = contactName;
                mTransferContactPhone = phoneNumberUtil.parse(number, simCountry.toUpperCase());
                if (mTransferContactPhone.getCountryCode() != mCountryCode) {
                    mEtNumber.setError(getString(R.string.field_error));
                    mEtNumber.setText("");
                    mEtNumber.requestFocus();
                } else {
                    long nationalNumber = mTransferContactPhone.getNationalNumber();
                    mEtNumber.setError(null);
                    mEtNumber.setText("");
                    // Only the national digits go into the field, because the country code is
                    // shown separately in its label.
                    mEtNumber.append(String.valueOf(nationalNumber));
                }
            } catch (NumberParseException e) {
                mEtNumber.setError(getString(R.string.field_error));
                mEtNumber.requestFocus();
            }
        }
    }

    /**
     * Opens the phone-number picker only when some app can handle it; the result comes back to
     * onActivityResult with code 1006.
     */
    public void getNumberFromContacts() {
        Intent cIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (cIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cIntent, 1006);
        }
    }

    /**
     * Watches the number field, since any change makes the checked price stale.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mBtnTopUp.isEnabled()) {
                mBtnTopUp.setEnabled(false);
            }
            if (!mCheckTopupButton.isEnabled()) {
                mCheckTopupButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            LocationManager mLocationProvider = new LocationManager(this);
            mLocationProvider.initSendLocation();
        }
    }

    /**
     * Reloads the invites answer after a successful top-up, so the balance reflects the spent
     * credits; also used for retries.
     */
    public void getInvitesRequest() {
        startProgressDialog();
        String ticket = (String) mDataProvider.getParam(DataProvider.Params.TICKET);
        APIClientBuilder.build(this).getInvites(ticket, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Single callback for all API answers, dispatched by the call that produced them; each case
     * casts response to that call's type.
     */
    @Override
    public void onResponse(ApiFunctions functionName, StandardResponse response) {
        switch (functionName) {
            case GET_INVITES: {
                stopProgressDialog();
                GetInvitesResponse invitesResponse = (GetInvitesResponse) response;
                storeInviteResponse(invitesResponse);
                // Records the refreshed balance with the current time before the success dialog
                // closes the screen.
                Credit credit = new Credit(invitesResponse.getCredits(), Calendar.getInstance()
                        .getTimeInMillis(), "Checking");
                saveCredits(credit);
                fillData(invitesResponse);
                showTopUpSuccessDialog();
            }
            break;

            case GET_TICKET: {
                // A new ticket arrived after a timeout: it goes to the base class, then the call
                // stored by onTicketTimeout is repeated.
                stopProgressDialog();
                super.onResponse(functionName, response);
                resendRequest(mTicketTimeoutFunction);
            }
            break;

            case TOP_UP: {
                // Counts this top-up toward the daily cap. The progress dialog is not stopped
                // here, because getInvitesRequest continues the flow and the GET_INVITES case
                // stops it.
                int topupsPerDay = (int) mDataProvider.getParam(DataProvider.Params.TOP_UPS_PER_DAY);
                topupsPerDay++;
                mDataProvider.setParam(DataProvider.Params.TOP_UPS_PER_DAY, topupsPerDay);
                getInvitesRequest();
            }
            break;

            case GET_TOPUP_INFO: {
                stopProgressDialog();
                // All three steps read the same answer: button state, balance label, then the
                // stored price.
                GetTopupInfoResponse topupInfoResponse = (GetTopupInfoResponse) response;
                setTopupButton(topupInfoResponse);
                updateBalanceCredits(topupInfoResponse);
                setDataForTopUp(topupInfoResponse);
            }
            break;
        }
    }

    private void setDataForTopUp(GetTopupInfoResponse response) {
        mTopupAmount = response.getValue();
        mTopupCurrency = response.getCurrency();
        mTopupCredits = response.getCredits();
    }

    /**
     * The label reads value, currency and credit cost, e.g. value 5.0, currency EUR and 100
     * credits give "5.0 EUR (100 …)" with the credits word in upper case. Top-up is enabled only
     * if the user's credits cover the cost and the daily count is below TOP_UP_LIMITATION, e.g.
     * 120 ≥ 100 with a count of 4 enables it; the check button always gets the opposite state.
     */
    private void setTopupButton(GetTopupInfoResponse response) {
        String buttonsText = response.getValue()
                + " " + response.getCurrency()
                + " (" + response.getCredits() + " " + getString(R.string.credits_currency).toUpperCase() + ")";
        boolean isSufficientBalance = response.getUserCredits() >= response.getCredits();
        boolean isTopUpsAmountPerDay = (int) mDataProvider.getParam(DataProvider.Params.TOP_UPS_PER_DAY) < TOP_UP_LIMITATION;
        mBtnTopUp.setEnabled(isTopUpsAmountPerDay && isSufficientBalance);
        mBtnTopUp.setText(buttonsText);
        mCheckTopupButton.setEnabled(!mBtnTopUp.isEnabled());
    }

    /**
     * Shows the user's credits from the price answer, which can be newer than the cached invites.
     */
    private void updateBalanceCredits(GetTopupInfoResponse response) {
        String currency = getString(R.string.credits_currency);
        String creditBalanceText = String.format(getString(R.string.balance_integer), response.getUserCredits(), currency);
        mTvCreditBalance.setText(creditBalanceText);
    }

    /**
     * Caches the invites answer as JSON under INVITES, the same key onCreate reads at start.
     */
    private void storeInviteResponse(GetInvitesResponse response) {
        if (mDataProvider != null) {
            Gson gson = new Gson();
            String jsonData = gson.toJson(response);
            mDataProvider.setParam(DataProvider.Params.INVITES, jsonData);
        }
    }

    /**
     * Retries a failed call. GET_TOPUP_INFO checks the number in the field again. TOP_UP resends
     * the last validated mPhoneNumber.
     */
    private void resendRequest(ApiFunctions functionName) {
        switch (functionName) {

            case GET_INVITES: {
                getInvitesRequest();
            }
            break;

            case GET_TICKET: {
                startProgressDialog();
                sendGetTicketRequest();
            }
            break;

            case TOP_UP: {
                topUpRequest(mPhoneNumber);
            }
            break;

            case GET_TOPUP_INFO: {
                getTopupInfo(mEtNumber.getText().toString());
            }
            break;
        }
    }

    /**
     * Retry in the dialog repeats the failed call through resendRequest.
     */
    @Override
    public void onNoConnection(final ApiFunctions function, Map<String, Object> params) {
        stopProgressDialog();
        showNoInternetDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    @Override
    public void onTicketTimeout(final ApiFunctions functionName, Map<String, Object> params) {
        // Stored before the ticket is requested, so the GET_TICKET answer knows which call to
        // repeat.
        mTicketTimeoutFunction = functionName;
        sendGetTicketRequest();
    }

    @Override
    public void onServerError(final ApiFunctions function, Map<String, Object> params) {
        // As with no connection, the dialog's button retries the same call.
        stopProgressDialog();
        showServerErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resendRequest(function);
            }
        });
    }

    @Override
    public void onTopUpError(ApiFunctions function, StandardResponse response) {
        stopProgressDialog();
        showTopUpErrorDialog();
    }

    /**
     * OK closes the screen and returns RESULT_OK to the caller.
     */
    private void showTopUpSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TopupActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        String message = "\n" + getString(R.string.top_up_success) + "\n";
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }

    private void showTopUpErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TopupActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        String message = "\n" + getString(R.string.top_up_failed) + "\n";
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button positiveBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.button_text));
        }
    }
}
