/*
 * Shows a progress bar filling toward a 30-step timeout, one step per second, and calls onTimeout
 * on a host that implements the listener when it runs out. stopProgress fills the bar and stops
 * the timer early; it needs onStart to have created the timer. onStart starts the timer and onStop
 * cancels it.
 */
package com.solmeza.nozerobalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;

import java.util.Timer;
import java.util.TimerTask;

public class ConfiguringFragment extends Fragment {

    private static final int TIMEOUT = 30;
    private OnFragmentInteractionListener mListener;

    private int mProgress = 0;
    private ProgressBar mPbLoading;
    private Timer timer;

    public static Fragment init() {
        return new ConfiguringFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configuring, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        mPbLoading.setMax(TIMEOUT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks at 0 to 30 s set progress 0 to 30; at 31 s mProgress is 31, so onTimeout
                // fires on the timer thread and the task cancels itself. mProgress is never reset,
                // so a restarted timer continues from where it stopped.
                if (mProgress == (TIMEOUT + 1)) {
                    if (mListener != null) {
                        mListener.onTimeout();
                    }
                    cancel();
                } else {
                    mPbLoading.setProgress(mProgress++);
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onStop() {
        timer.purge();
        timer.cancel();
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void stopProgress() {
        mPbLoading.setProgress(TIMEOUT);
        timer.purge();
        timer.cancel();
    }

    public interface OnFragmentInteractionListener {
        void onTimeout();
    }
}
