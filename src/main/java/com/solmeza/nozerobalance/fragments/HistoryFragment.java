/*
 * Displays a list of balance checks with pull-to-refresh. The list arrives in the "balances"
 * argument written by init and is kept in balanceChecks. On every onStart it is bound to a new
 * HistoryAdapter. updateData swaps in new content and refills the current adapter when one exists.
 * Refresh gestures are forwarded to the host activity through RefreshSwipeListener, which is taken
 * from the activity on attach.
 */
package com.solmeza.nozerobalance.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.HistoryAdapter;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private List<BalanceCheck> balanceChecks;
    private RefreshSwipeListener mListener;
    private ListView mLvHistory;
    private HistoryAdapter mHistoryAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the activity does not implement RefreshSwipeListener, the cast failure is only logged
        // and mListener stays null, which is why onRefresh checks it.
        try {
            mListener = (RefreshSwipeListener) getActivity();
        } catch (ClassCastException e) {
            Utils.getInstance(context).d(e.getMessage());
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
            mListener = (RefreshSwipeListener) activity;
        } catch (ClassCastException e) {
            Utils.getInstance(activity).d(e.getMessage());
        }
    }

    public HistoryFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        final SwipeRefreshLayout srHistory = rootView.findViewById(R.id.swipeRefreshHistory);
        srHistory.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden after 500 ms, whatever the listener does.
                srHistory.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srHistory.setRefreshing(false);
                    }
                }, 500);
                if (mListener != null) {
                    mListener.refresh();
                }
            }
        });
        mLvHistory = rootView.findViewById(R.id.lvHistory);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments are read only while balanceChecks is null. A list already given through
            // updateData therefore survives view recreation instead of being reset to the original
            // arguments.
            if (balanceChecks == null) {
                balanceChecks = bundle.getParcelableArrayList("balances");
            }
        }

        return rootView;
    }

    /**
     * onStart comes after onCreateView has set mLvHistory, so showHistory can rebuild the adapter
     * each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        showHistory();
    }

    private void showHistory() {
        if (getActivity() != null) {
            mHistoryAdapter = new HistoryAdapter(getActivity(), balanceChecks);
            mLvHistory.setAdapter(mHistoryAdapter);
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The stored list is used by the next onStart. If an adapter already exists, clear plus addAll
     * refresh the visible rows at once.
     */
    public void updateData(List<BalanceCheck> balanceChecks) {
        this.balanceChecks = balanceChecks;

        if (mHistoryAdapter != null) {
            mHistoryAdapter.clear();
            mHistoryAdapter.addAll(balanceChecks);
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Factory that stores the list under "balances", the key onCreateView reads back.
     */
    public static Fragment init(ArrayList<BalanceCheck> balances) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("balances", balances);
        fragment.setArguments(args);
        return fragment;
    }
}
