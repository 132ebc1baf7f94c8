/*
 * Lets the user set up a balance-check USSD code by hand. The operator name, the code and a
 * prepaid or postpaid plan are validated, then handed to the host activity through
 * OnTestUSSDListener. Operator and code come from init's arguments in onCreate, or from
 * onSaveInstanceState after recreation. initiateLayout then uses them: the operator "unknown"
 * leaves the fields editable, while any other value prefills and disables them. The code field can
 * also be filled with a number picked from contacts. READ_CONTACTS is requested at runtime where
 * needed, and onActivityResult reads the chosen number.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.Utils;

public class ManualSetupFragment extends Fragment {

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int PICK_CONTACT = 1037;
    //states
    private String mOperator;
    /**
     * mOperator and mUSSDCode are the only state written to onSaveInstanceState.
     */
    private String mUSSDCode;

    private EditText mEtTestBalance;
    private EditText mEtOperator;
    private RadioGroup mRgPlan;
    private RelativeLayout mRlTest;

    /**
     * Set from the host activity in onAttach; null if the activity does not implement the
     * interface.
     */
    private OnTestUSSDListener mListener;

    public ManualSetupFragment() {
    }

    /**
     * Factory storing operator and code under the "operator" and "ussd" keys that getData reads.
     */
    public static ManualSetupFragment init(String operator, String ussd) {
        ManualSetupFragment fragment = new ManualSetupFragment();
        Bundle args = new Bundle();
        args.putString("operator", operator);
        args.putString("ussd", ussd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as init does, because isEmpty is called on them directly.
        Bundle args = getArguments();
        // Arguments are consumed once. Any later getArguments() call sees an empty bundle, so a
        // recreated fragment reads the state saved in onSaveInstanceState instead.
        getData(args.isEmpty() ? savedInstanceState : args);
        args.clear();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved keys match the argument keys, so getData can read either bundle.
        outState.putString("operator", mOperator);
        outState.putString("ussd", mUSSDCode);
    }

    /**
     * A null bundle leaves both fields unchanged.
     */
    private void getData(Bundle args) {
        if (args != null) {
            mOperator = args.getString("operator");
            mUSSDCode = args.getString("ussd");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manual_setup, container, false);
        mEtTestBalance = rootView.findViewById(R.id.etTestBalanceUSSD);
        // The keyboard's Done action runs the same validation as the test button.
        mEtTestBalance.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Other editor actions return false so the default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    testUSSD();
                    handled = true;
                }
                return handled;
            }
        });
        mRlTest = rootView.findViewById(R.id.rlTestUSSD);
        mEtOperator = rootView.findViewById(R.id.etOperator);
        mRgPlan = rootView.findViewById(R.id.rgPlan);
        Button btnTestBalance = rootView.findViewById(R.id.btnTestBalance);
        btnTestBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testUSSD();
            }
        });
        ImageButton ibChoosePhoneNumber = rootView.findViewById(R.id.btnChooseNumber);
        ibChoosePhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePhoneNumber();
            }
        });
        initiateLayout();
        return rootView;
    }

    private void testUSSD() {
        if (mEtOperator != null && mEtTestBalance != null) {
            String operatorName = mEtOperator.getText().toString();
            String ussdCode = mEtTestBalance.getText().toString();
            String plan = "";
            // plan stays "" when neither radio button is checked, and is still sent that way.
            switch (mRgPlan.getCheckedRadioButtonId()) {
                case R.id.rbPrepaid:
                    plan = "prepaid";
                    break;
                case R.id.rbPostpaid:
                    plan = "postpaid";
                    break;
            }
            // The operator is checked first; the code field only gets an error once the operator
            // is non-empty, so at most one error shows at a time.
            if (!isValidate(operatorName)) {
                mEtOperator.setError(getString(R.string.field_error));
                mEtOperator.requestFocus();
            } else {
                if (!isValidate(ussdCode)) {
                    mEtTestBalance.setError(getString(R.string.field_error));
                    mEtTestBalance.requestFocus();
                } else {
                    // Without a listener nothing is sent and the keyboard stays open.
                    if (mListener != null) {
                        mListener.onTestUSSD(ussdCode, operatorName, plan);
                        hideKeyboard(mEtTestBalance);
                        hideKeyboard(mEtOperator);
                    }
                }
            }
        }
    }

    /**
     * On Marshmallow and above without the permission, a request with code 2 is made, and the
     * picker opens from onRequestPermissionsResult once it is granted. Below Marshmallow the
     * permission is granted at install, so the picker opens directly.
     */
    private void choosePhoneNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        2);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 2 is the request code used in choosePhoneNumber.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                choosePhoneNumber();
            } else {
                // The denial dialog cannot be dismissed by tapping outside it. Its content depends
                // on shouldShowRequestPermissionRationale.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.permission_dialog_title);
                // The dialog is built and shown only on Marshmallow and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // True means the user may still be asked again. The negative button then calls
                    // choosePhoneNumber, which requests the permission again, and the positive
                    // button just closes the dialog.
                    if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        String message = "\n" + getString(R.string.permission_phone_dialog_1_message) + "\n";
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                choosePhoneNumber();
                            }
                        });
                        builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    } else {
                        // False after a denial usually means the user chose not to be asked again,
                        // so the dialog offers only an OK button.
                        String message = "\n" + getString(R.string.permission_phone_dialog_2_message) + "\n";
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    }
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // Buttons exist only after show(). The null checks cover the branch that
                    // defines no negative button.
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                    }

                    Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    if (negativeButton != null) {
                        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored. A cancelled pick usually returns null data, which
        // leaves the field unchanged.
        switch (requestCode) {
            case PICK_CONTACT:
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        Cursor c = null;
                        try {
                            // Column 0 of this projection is NUMBER; only the first row is read.
                            c = getActivity().getContentResolver().query(uri, new String[]{
                                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            ContactsContract.CommonDataKinds.Phone.TYPE},
                                    null, null, null);

                            if (c != null && c.moveToFirst()) {
                                String number = c.getString(0);
                                showSelectedNumber(number);
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
                break;
        }
    }

    private void showSelectedNumber(String number) {
        if (mEtTestBalance != null) {
            mEtTestBalance.setText(number);
        }
    }

    /**
     * Rejects only null or empty text; a value of only spaces passes.
     */
    private boolean isValidate(String word) {
        return word != null && !word.isEmpty();
    }

    protected void hideKeyboard(View view) {
        if (view != null && getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard of the view's window; flags 0 means no special hide conditions.
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    private void initiateLayout() {
        // mOperator must be non-null here. The comparison ignores case, so "Unknown" also leaves
        // the fields editable.
        if (mOperator.equalsIgnoreCase("unknown")) {
            setEnableLayout(mRlTest, true);
            mEtOperator.setEnabled(true);
        } else {
            setEnableLayout(mRlTest, false);
            mEtOperator.setEnabled(false);
            mEtOperator.setText(mOperator);
            mEtTestBalance.setText(mUSSDCode);
        }
    }

    /**
     * Only direct children change state; views nested inside a child group keep their current
     * enabled state.
     */
    private void setEnableLayout(ViewGroup layout, boolean enabled) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(enabled);
        }
        layout.setEnabled(enabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is only logged, so mListener stays null and testUSSD sends nothing.
        try {
            mListener = (OnTestUSSDListener) getActivity();
        } catch (ClassCastException e) {
            Utils.getInstance(context).d("Activity must implement OnTestUSSDListener");
        }
    }


    /**
     * Same cast as the Context overload, so the listener is set whichever overload the framework
     * calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnTestUSSDListener) activity;
        } catch (ClassCastException e) {
            Utils.getInstance(activity).d("Activity must implement OnTestUSSDListener");
        }
    }

    /**
     * Receives the entered code, the operator name and the plan as "prepaid", "postpaid" or "".
     */
    public interface OnTestUSSDListener {
        void onTestUSSD(String ussd, String operator, String plan);
    }
}
