/*
 * Lets the user type a USSD code by hand and pass it to the hosting activity. The init factory
 * stores an expanded flag in the arguments, onCreate reads it, and onViewCreated hides the title
 * when the flag is false. The check button runs the typed text through a non-empty test and hands
 * it to the activity's OnFragmentInteractionListener. The back button asks that same listener to
 * close this screen. The listener is set in onAttach only when the context implements the
 * interface and is cleared in onDetach, so both calls to it are null-checked.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;

public class ManualUSSDCodeFragment extends Fragment {

    private static final String USSD_REGEX = "^([*|#]\\d+)+[#]$";

    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM_EXPANDED = "expanded";
    private boolean isExpanded;
    private EditText mEtPhoneUSSD;

    /**
     * Use this instead of the constructor so the expanded flag travels in the arguments Bundle,
     * which the framework keeps when it recreates the fragment.
     */
    public static Fragment init(boolean expanded) {
        final Fragment fragment = new ManualUSSDCodeFragment();

        final Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_PARAM_EXPANDED, expanded);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ManualUSSDCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the plain constructor has no arguments, so isExpanded stays false
        // and the title is hidden.
        if (getArguments() != null) {
            isExpanded = getArguments().getBoolean(ARG_PARAM_EXPANDED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual_ussd_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEtPhoneUSSD = (EditText) view.findViewById(R.id.etPhoneUSSD);

        if (!isExpanded) {
            TextView title = (TextView) view.findViewById(R.id.tvTitle);
            title.setVisibility(View.GONE);
        }

        ((Button) view.findViewById(R.id.btnCheckPhoneUSSD)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPhoneNumber(mEtPhoneUSSD.getText().toString());
            }
        });

        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.finishManualUSSDCode();
                }
            }
        });
    }

    /**
     * Forwards only non-empty input, and hides the keyboard only after a listener has taken the
     * code. On empty input the field shows the error and takes focus instead.
     */
    private void checkPhoneNumber(String ussd) {
        if (isValidate(ussd)) {
            if (mListener != null) {
                mListener.checkPhoneNumber(ussd);
                hideKeyboard(mEtPhoneUSSD);
            }
        } else {
            mEtPhoneUSSD.setError(getString(R.string.field_error));
            mEtPhoneUSSD.requestFocus();
        }
    }

    protected void hideKeyboard(View view) {
        if ((view != null) && (getActivity() != null)) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Checks only that the text is not null or empty: "*100#" passes and "" fails.
     */
    private boolean isValidate(String ussd) {
        return (!(TextUtils.isEmpty(ussd)));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves mListener null, so both buttons
        // then reach nothing in the activity.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        void finishManualUSSDCode();

        void checkPhoneNumber(String ussd);
    }


}
