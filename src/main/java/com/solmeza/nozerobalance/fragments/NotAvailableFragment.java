package com.solmeza.nozerobalance.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class NotAvailableFragment extends Fragment {


    /**
     * The framework needs a no-argument constructor to re-create this fragment after process or
     * configuration restarts.
     */
    public NotAvailableFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_not_available, container, false);
    }


}
