/*
 * Lets the user send part of their mobile balance to another phone number, or asks whether they
 * know a transfer code when the stored operator has no transfer USSD code. onAttach loads the
 * operator from DataProvider as JSON, and onCreateView uses it to choose between the transfer form
 * and the support view. In the form, sendTransfer checks the phone-call permission, validates the
 * amount and the number, and applies the operator settings. It then either shows a confirmation
 * dialog or passes the amount and number straight to MainTabActivity. A number can also come from
 * the contact picker through onActivityResult, or be handed over through DataProvider and picked
 * up in onResume; both paths fill the form through showSelectedNumber.
 */
package com.solmeza.nozerobalance.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.EnterUSSDTransferActivity;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.view.CustomAutoCompleteView;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public class TransferFragment extends Fragment {

    /**
     * Request codes: this one is matched in onRequestPermissionsResult, and PICK_CONTACT is
     * matched in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 2;

    private final int PICK_CONTACT = 1037;

    /**
     * Prefix shown before the number field. It keeps this default when no operator is stored;
     * otherwise initData replaces it with the operator's converted code.
     */
    private String countryCode = "+380";
    private String mTransferContactName;
    /**
     * Name and parsed number of the contact last picked or handed over. sendTransfer names the
     * contact in its confirmation only while the entered number still equals this one.
     */
    private Phonenumber.PhoneNumber mTransferContactPhone;
    private CustomAutoCompleteView mEtAmount;
    private EditText mEtNumber;
    private TextView mTvCountryCode;
    private MobileOperator mMobileOperator;
    private DataProvider mDataProvider;
    /**
     * Holds whichever dialog was shown last; each new dialog replaces the reference.
     */
    private AlertDialog mDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initData(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initData(activity);
    }

    /**
     * The operator is stored as a JSON string. Gson returns null for a null string, which leaves
     * mMobileOperator null and makes onCreateView build the support view.
     */
    private void initData(Context context) {
        mDataProvider = DataProvider.getInstance(context);
        mMobileOperator = new Gson().fromJson((String) mDataProvider.getParam(DataProvider.Params.MOBILE_OPERATOR), MobileOperator.class);

        if (mMobileOperator != null) {
            countryCode = Utils.convertCountryCode(mMobileOperator.getCountryCode());
        }
    }

    private void initTransferInput() {
        // Suggestions appear after one typed character.
        mEtAmount.setThreshold(1);

        ArrayAdapter<Integer> adapter;

        // The operator's amounts are used when present. A missing or empty list falls back to the
        // integer array resource, which is boxed into a List because ArrayAdapter holds objects.
        if (mMobileOperator.getTransferAmounts() != null && !mMobileOperator.getTransferAmounts().isEmpty()) {
            adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown, mMobileOperator.getTransferAmounts());
        } else {
            int[] intArray = getResources().getIntArray(R.array.default_transfer_amounts);
            List<Integer> intList = new ArrayList<>(intArray.length);
            for (int item : intArray) {
                intList.add(item);
            }
            adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown, intList);
        }
        mEtAmount.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mMobileOperator is set in onAttach; without a stored operator the support view is shown.
        if (mMobileOperator != null && mMobileOperator.getTransferUSSD() != null && !mMobileOperator.getTransferUSSD().isEmpty())
            return initTransferView(inflater, container);
        else
            return initTransferSupport(inflater, container);
    }

    /**
     * Builds the view used when no USSD code is known. "Yes" opens EnterUSSDTransferActivity to
     * enter a code, and "no" only shows an information dialog.
     */
    private View initTransferSupport(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_transfer_support, container, false);

        Button button = (Button) rootView.findViewById(R.id.btnYes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransferCodeView();
            }
        });

        button = (Button) rootView.findViewById(R.id.btnNo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThanksDialog();
            }
        });

        return rootView;
    }

    private void showTransferCodeView() {
        Intent intent = new Intent(getActivity(), EnterUSSDTransferActivity.class);
        startActivity(intent);
    }

    private void showThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage("\n" + getString(R.string.enter_ussd_transfer_dialog_message) + "\n");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        // The dialog's buttons exist only after show(), so the recolouring must come after it.
        // getButton can still return null, hence the check.
        Button btnPositive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
    }

    /**
     * mEtNumber, mTvCountryCode and mEtAmount are assigned only here. In the support view they
     * stay null, so any code that touches them has to check.
     */
    private View initTransferView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_transfer, container, false);

        mEtNumber = (EditText) rootView.findViewById(R.id.etNumber);

        mTvCountryCode = (TextView) rootView.findViewById(R.id.tvCountryCode);
        mTvCountryCode.setText(countryCode);

        mEtAmount = (CustomAutoCompleteView) rootView.findViewById(R.id.aetAmount);
        initTransferInput();
        mEtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done key submits; other editor actions return false so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendTransfer();
                    handled = true;
                }
                return handled;
            }
        });

        ImageButton ibtnExpand = (ImageButton) rootView.findViewById(R.id.ibtnExpand);
        ibtnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtAmount.clearFilter();
                mEtAmount.showDropDown();
            }
        });

        TextView tvCurrency = (TextView) rootView.findViewById(R.id.tvCurrency);
        if (mMobileOperator != null) {
            tvCurrency.setText(mMobileOperator.getCurrency());
        }

        ImageButton ibtnSelectContact = (ImageButton) rootView.findViewById(R.id.ibPhoneBook);
        ibtnSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system phone picker, whose result arrives in onActivityResult.
                getNumberFromContacts();
            }
        });

        Button button = (Button) rootView.findViewById(R.id.btnSendTransfer);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTransfer();
            }
        });

        return rootView;
    }

    /**
     * Builds the number from the shown country code and the typed digits. It returns null and
     * marks the field on invalid input, or returns null without marking when the form does not
     * exist. Example: "+380" becomes 380, and typed "0501234567" becomes the national number
     * 501234567, because parseLong drops the leading zero.
     */
    private Phonenumber.PhoneNumber getNumber() {
        if (mTvCountryCode == null || mEtNumber == null) {
            return null;
        }

        String code = mTvCountryCode.getText().toString().replaceAll("[+]", "");
        String number = mEtNumber.getText().toString();

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
            phoneNumber.setCountryCode(Integer.parseInt(code));
            phoneNumber.setNationalNumber(Long.parseLong(number));

            if (phoneUtil.isValidNumber(phoneNumber)) {
                mEtNumber.setError(null);
                return phoneNumber;
            } else {
                mEtNumber.setError(getString(R.string.field_error));
                mEtNumber.requestFocus();
            }
        } catch (NumberFormatException e) {
            // Reached for empty text, for characters such as spaces or dashes, or for a value
            // outside the long range.
            mEtNumber.setError(getString(R.string.field_error));
            mEtNumber.requestFocus();
        }

        return null;
    }

    /**
     * Does nothing unless CALL_PHONE is already granted; this method makes no permission request.
     */
    private void sendTransfer() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            final String amount = mEtAmount.getText().toString();
            // Every non-digit is stripped, so "1,000" becomes "1000". Text with no digits becomes
            // empty and then fails the amount check.
            if (0 < amount.length()) {
                mEtAmount.setText(amount.replaceAll("\\D+", ""));
            }

            Phonenumber.PhoneNumber phoneNumberObj = getNumber();
            if (phoneNumberObj != null) {
                // The country code and the national number are joined without a plus sign, e.g.
                // 380 and 501234567 give "380501234567".
                final String phoneNumber = String.valueOf(phoneNumberObj.getCountryCode()) + String.valueOf(phoneNumberObj.getNationalNumber());
                try {
                    if (isTransferValidate(phoneNumber)) {
                        if (mMobileOperator != null) {
                            // With no transfer regexp, devices below API 18 are refused here with
                            // the error dialog.
                            if (TextUtils.isEmpty(mMobileOperator.getTransferRegexp())) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    showErrorTransferDialog();
                                    return;
                                } else {
                                    // If the transfer_regexp value is empty then
                                    // set "Confirm transfer" to true for Android 4.3 or higher
                                    mDataProvider.setParam(DataProvider.Params.IS_CONFIRM_TRANSFER, true);
                                }
                            }

                            if (TextUtils.isEmpty(mMobileOperator.getTransferUSSD())) {
                                showErrorTransferDialog();
                            } else if (!(Boolean) mDataProvider.getParam(DataProvider.Params.TRANSFER_FLAG)) {
                                // Reached only while TRANSFER_FLAG is false. That flag holds the
                                // state of the dialog's chbNotShowAgain checkbox from an earlier
                                // confirmation, so once it is ticked this dialog is skipped. The
                                // layout is inflated with a null parent because the dialog
                                // attaches it through setView.
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                final View view = inflater.inflate(R.layout.material_transfer_dialog, null);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setCancelable(false);
                                builder.setTitle(R.string.information);
                                builder.setView(view);

                                String message = "";
                                // The contact's name appears only when the number being sent
                                // equals the one last picked or handed over and a name is known.
                                if (mTransferContactPhone != null && mTransferContactPhone.equals(phoneNumberObj) && mTransferContactName != null) {
                                    message = "\n" + String.format(getString(R.string.transfer_note_3), phoneNumber, mTransferContactName);
                                } else {
                                    message = "\n" + String.format(getString(R.string.transfer_note_2), phoneNumber);
                                }
                                builder.setMessage(message);

                                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chbNotShowAgain);
                                        boolean checked = checkBox.isChecked();
                                        // The checkbox state is saved only on confirm; cancelling
                                        // leaves the flag unchanged.
                                        mDataProvider.setParam(DataProvider.Params.TRANSFER_FLAG, checked);
                                        // The amount has already been reduced to plain digits by
                                        // isTransferValidate. The host activity must be a
                                        // MainTabActivity for the hand-off to succeed.
                                        dialog.dismiss();
                                        ((MainTabActivity) getActivity()).sendTransfer(Integer.parseInt(mEtAmount.getText().toString()), phoneNumber);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                mDialog = builder.create();
                                mDialog.show();
                                Button btnPositive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (btnPositive != null) {
                                    btnPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                                }
                                Button btnNegative = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (btnNegative != null) {
                                    btnNegative.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                                }
                            } else {
                                ((MainTabActivity) getActivity()).sendTransfer(Integer.parseInt(mEtAmount.getText().toString()), phoneNumber);
                            }
                        } else {
                            showErrorTransferDialog();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the checks or the hand-off ends in this short message, for
                    // example an amount beyond the int range thrown by Integer.parseInt.
                    Snackbar snackbar = Snackbar.make(mEtNumber, getText(R.string.transfer_error_1), Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark));
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the contacts request is handled; other request codes fall through with no action.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // An empty result array counts as a denial.
                if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getNumberFromContacts();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.permission_dialog_title);

                    // Below Android M a denial shows no dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // This is true after a plain denial; the dialog then offers a button that
                        // asks again. It is false after the user chose not to be asked again, and
                        // then only an OK button is offered.
                        if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                            builder.setMessage("\n" + getString(R.string.permission_phone_dialog_1_message) + "\n");
                            builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The skip button requests the permission again, while the
                                    // back button only closes the dialog.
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
                        Button btnPositive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btnPositive != null) {
                            btnPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                        }
                        Button btnNegative = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (btnNegative != null) {
                            btnNegative.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Opens the system picker over phone entries. resolveActivity returns null when no installed
     * app handles the intent, and then nothing happens.
     */
    public void getNumberFromContacts() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (pickContactIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(pickContactIntent, PICK_CONTACT);
        }
    }

    private void showErrorTransferDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.information);
        builder.setMessage("\n" + getString(R.string.transfer_error_2) + "\n");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        Button btnPositive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
        }
    }

    private boolean isTransferValidate(String phoneNumber) {
        final String amount = mEtAmount.getText().toString();
        // Example: "0" or "000" is rejected with a field error; "007" passes, is rewritten as "7",
        // and the cursor moves to the end. A value beyond the int range throws here, and
        // sendTransfer catches it.
        if (amount.length() == 0 || Integer.parseInt(amount) == 0) {
            mEtAmount.requestFocus();
            mEtAmount.setError(getText(R.string.field_error));
            return false;
        } else {
            mEtAmount.setError(null);
            mEtAmount.setText(String.valueOf(Integer.parseInt(amount)));
            mEtAmount.setSelection(mEtAmount.getText().length());
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the number and display-name columns of the picked phone row are read.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};

        // Only PICK_CONTACT is processed and resultCode is not checked. A null data Intent or a
        // null Uri stops processing.
        switch (requestCode) {
            case PICK_CONTACT:
                Uri contactUri = null;
                if (data != null) {
                    contactUri = data.getData();
                    if (contactUri == null) {
                        return;
                    }
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
                        // Only the first row is used; a null or empty cursor leaves the form
                        // unchanged.
                        if (cursor != null && cursor.moveToFirst()) {
                            int numberPos = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int namePos = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                            String phoneNumber = cursor.getString(numberPos);
                            String contactName = cursor.getString(namePos);
                            showSelectedNumber(phoneNumber, contactName);
                        }
                    } catch (Exception e) {
                        //Do nothing
                    } finally {
                        // Closing in finally releases the cursor even when the catch above
                        // swallows a failure.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
        }
    }

    /**
     * On M and above it requests READ_CONTACTS when that is missing, and
     * onRequestPermissionsResult opens the picker once it is granted. Older versions open the
     * picker directly.
     */
    private void checkPhoneBookPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestContactsPermissions();
            } else {
                getNumberFromContacts();
            }
        } else {
            getNumberFromContacts();
        }
    }

    protected void requestContactsPermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mDataProvider stays null until onAttach has run.
        if (mDataProvider != null) {
            String transferNumber = (String) mDataProvider.getParam(DataProvider.Params.TRANSFER_NUMBER);
            String contactName = (String) mDataProvider.getParam(DataProvider.Params.TRANSFER_CONTACT_NAME);
            // Another screen can hand a number over through DataProvider. It is shown once, and
            // both values are reset to "" so the next resume does not apply it again.
            if (transferNumber != null && !transferNumber.equals("")) {
                showSelectedNumber(transferNumber, contactName);
                mDataProvider.setParam(DataProvider.Params.TRANSFER_NUMBER, "");
                mDataProvider.setParam(DataProvider.Params.TRANSFER_CONTACT_NAME, "");
            }
        }
    }

    /**
     * Parses the number with the SIM country as the default region. A number written without "+"
     * takes that region's country code, while a "+"-prefixed number keeps its own.
     */
    public void showSelectedNumber(String number, String name) {
        // The support view has no number field, so a handed-over number is dropped there.
        if (number != null && 0 < number.length() && mEtNumber != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                String simCountry = (String) mDataProvider.getParam(DataProvider.Params.SIM_COUNTRY);

                mTransferContactName = name;
                // The name and the parsed number are stored before the country check, so they stay
                // set even when the number is rejected.
                mTransferContactPhone = phoneUtil.parse(number, simCountry.toUpperCase());

                // mMobileOperator is non-null here, because mEtNumber exists only in the transfer
                // view, which onCreateView builds only when an operator is present. A number from
                // another country is cleared and flagged, since the shown prefix is fixed.
                if (mTransferContactPhone.getCountryCode() != mMobileOperator.getCountryCode()) {
                    mEtNumber.setError(getString(R.string.field_error));
                    mEtNumber.setText("");
                    mEtNumber.requestFocus();
                } else {
                    long nationalNumber = mTransferContactPhone.getNationalNumber();
                    mEtNumber.setError(null);
                    mEtNumber.setText("");
                    // Only the national part is written, because mTvCountryCode already shows the
                    // country code. Appending after clearing leaves the cursor at the end.
                    mEtNumber.append(String.valueOf(nationalNumber));
                }
            } catch (NumberParseException e) {
                mEtNumber.setError(getString(R.string.field_error));
                mEtNumber.requestFocus();
            }
        }
    }

    public static Fragment init(MobileOperator mobileOperator) {
        return new TransferFragment();
    }

    /**
     * Each helper ignores null fields, so this can be called while the support view is shown and
     * both fields are null.
     */
    public void closeKeyBoard() {
        removeError(mEtNumber);
        hideKeyboard(mEtNumber);
        removeError(mEtAmount);
        hideKeyboard(mEtAmount);
    }

    private void removeError(EditText editText) {
        if (editText != null) {
            editText.setError(null);
        }
    }

    protected void hideKeyboard(View view) {
        if (view != null && getActivity() != null) {
            // getActivity returns null once the fragment is detached, hence the guard above.
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

}
