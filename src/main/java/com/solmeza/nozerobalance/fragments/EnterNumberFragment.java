/*
 * Collects a national phone number for a country code passed in the fragment arguments and checks
 * it with libphonenumber. If it is valid, the number is sent to the host in E.164 form. init
 * stores the arguments, onCreate reads them back, and onViewCreated shows the code, pre-fills the
 * number and wires the confirm button. The confirm button calls confirmPhoneNumber, which parses
 * and validates the number and then either calls the host or marks the field with an error.
 */
package com.solmeza.nozerobalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class EnterNumberFragment extends Fragment {

    private static final String ARG_PARAM_COUNTRY_CODE = "country_code";
    private static final String ARG_PARAM_SIM_NUMBER = "sim_number";

    private int mCountryCode;
    private String mNationalNumber;

    private OnFragmentInteractionListener mListener;

    private EditText mEtPhoneNumber;

    public interface OnFragmentInteractionListener {
        void confirmPhoneNumber(String number);
    }

    /**
     * Factory that puts the country code and number in the arguments bundle, which the framework
     * restores when the fragment is recreated.
     */
    public static Fragment init(int countryCode, String nationalNumber) {
        Fragment fragment = new EnterNumberFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_COUNTRY_CODE, countryCode);
        args.putString(ARG_PARAM_SIM_NUMBER, nationalNumber);
        fragment.setArguments(args);

        return fragment;
    }
    public EnterNumberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the country code stays 0 and the number null, so the field starts
            // empty.
            mCountryCode = getArguments().getInt(ARG_PARAM_COUNTRY_CODE);
            mNationalNumber = getArguments().getString(ARG_PARAM_SIM_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_enter_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvCountryCode = view.findViewById(R.id.tvCountryCode);
        tvCountryCode.setText(Utils.convertCountryCode(mCountryCode));

        mEtPhoneNumber = view.findViewById(R.id.etNumber);
        // The field is pre-filled only when a non-empty number was passed.
        if (!TextUtils.isEmpty(mNationalNumber)) {
            mEtPhoneNumber.setText(mNationalNumber);
        }

        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nationalNumber = mEtPhoneNumber.getText().toString();
                confirmPhoneNumber(nationalNumber);
            }
        });
    }

    /**
     * Hides the keyboard first, so the error or the next screen is not covered by it.
     */
    private void confirmPhoneNumber(String nationalNumber) {
        hideKeyboard();

        PhoneNumberUtil phoneNumberUtil =  PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phone = getPhoneNumber(nationalNumber);

        // Input that is not a plain integer, such as "555 0100", fails parsing and gets the same
        // field error as a number libphonenumber rejects.
        if (phone != null && phoneNumberUtil.isValidNumber(phone)) {
            // A host that is not an OnFragmentInteractionListener leaves this null, and a valid
            // number is then silently dropped.
            if (mListener != null) {
                mListener.confirmPhoneNumber(phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164));
            }
        } else {
            mEtPhoneNumber.setError(getString(R.string.field_error));
            mEtPhoneNumber.requestFocus();
        }
    }

    protected void hideKeyboard() {
        if (mEtPhoneNumber != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtPhoneNumber.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Long.parseLong drops leading zeros, so an entry of "0123" is stored as national number 123.
     */
    private Phonenumber.PhoneNumber getPhoneNumber(String nationalNumber) {
        try {
            Phonenumber.PhoneNumber phone = new Phonenumber.PhoneNumber();
            phone.setCountryCode(mCountryCode);
            phone.setNationalNumber(Long.parseLong(nationalNumber));
            return phone;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * The listener is optional here, unlike in ContactsFragment, where a wrong host type throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
