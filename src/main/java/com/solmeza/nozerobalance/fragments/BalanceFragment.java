/*
 * Shows the main balance, a relative update time, the phone number with its operator, the credit
 * count, and an optional account and validity date. Taps copy the number or account, open contacts
 * or history, and swipe-to-refresh is forwarded to the host. Data comes from init's arguments, a
 * saved-state bundle or updateData; it lands in the m-fields, and setData pushes it to the views.
 * A balance of Double.MIN_VALUE marks a missing value and swaps in a panel that opens manual USSD.
 * While started, a daemon Timer re-renders the update time every minute on the UI thread; onStop
 * cancels it and onStart restarts it.
 */
package com.solmeza.nozerobalance.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.ContactsTabActivity;
import com.solmeza.nozerobalance.activities.SyncContactsActivity;
import com.solmeza.nozerobalance.activities.view.MainTabView;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.LocaleHelper;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.ocpsoft.prettytime.PrettyTime;

public class BalanceFragment extends Fragment {


    /**
     * Set from the host activity in onAttach. If the host does not implement MainTabView, the cast
     * failure is only logged and this stays null, so refresh, history and USSD taps do nothing.
     */
    private MainTabView mListener;
    private CardView cvAccount;
    private CardView mCvValidity;
    private LinearLayout mLlBalanceValue;
    private RelativeLayout mRlBalanceDisabled;
    private TextView tvMainBalance;
    private TextView tvUpdateTime;
    private TextView tvPhone;
    private TextView tvCredits;
    private TextView tvAccount;
    private TextView mTvDate;
    private Timer updateTimer;
    private double mBalance;
    private long mUpdateTime;
    private String mOperator;
    private String mNumber;
    private String mAccount;
    private int mCredits = 0;
    private String mValidity;
    /**
     * English abbreviations matched against the first token of a validity string. The index of the
     * match selects the entry in R.array.month, which must list the months in the same order.
     */
    private String[] monthList = new String[] {"Jan", "Feb", "Mar", "Apr",
        "May", "Jun", "Jul", "Aug", "Sep", "Oct",
        "Nov", "Dec"};

    public BalanceFragment() {
    }

    /**
     * Keys written here must match those read by getData and written by onSaveInstanceState.
     * balanceCheck and mobileOperator must be non-null, since their values are read straight away.
     */
    public static BalanceFragment init(BalanceCheck balanceCheck,
                                       MobileOperator mobileOperator,
                                       String number, String account,
                                       int credits, String validity) {
        BalanceFragment balanceFragment = new BalanceFragment();
        Bundle args = new Bundle();
        args.putDouble("balance", balanceCheck.getMainBalance().getValue());
        args.putLong("updateTime", balanceCheck.getTime());
        args.putString("operator", mobileOperator.getName());
        args.putString("number", number);
        args.putString("account", account);
        args.putInt("credits", credits);
        args.putString("validity", validity);
        balanceFragment.setArguments(args);
        return balanceFragment;
    }

    /**
     * Both overloads take the listener from the host activity; a ClassCastException is logged and
     * leaves the listener as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (MainTabView) getActivity();
        } catch (ClassCastException e) {
            Utils.getInstance(context).d(e.getMessage());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MainTabView) activity;
        } catch (ClassCastException e) {
            Utils.getInstance(activity).d(e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("balance", mBalance);
        outState.putLong("updateTime", mUpdateTime);
        outState.putString("operator", mOperator);
        outState.putString("number", mNumber);
        outState.putString("account", mAccount);
        outState.putInt("credits", mCredits);
        outState.putString("validity", mValidity);
    }

    /**
     * Expects space-separated tokens: month abbreviation, day, year. If the month matches, the
     * next two tokens must be integers or Integer.valueOf throws. An unmatched month, or a
     * fragment not attached to an activity, returns the input unchanged.
     */
    private String updateValidity(String validity) {
        if (getActivity() == null) return validity;
        String[] array = validity.split(" ");
        String[] monthArray = getActivity().getResources().getStringArray(R.array.month);
        int i = 0;
        if (array[0] != null) {
            for (String month : monthList) {
                if (array[0].equals(month)) {
                    // The day and year pass through Integer.valueOf, so a day token of "05" is
                    // shown as 5. A matched month followed by fewer than two further tokens throws
                    // ArrayIndexOutOfBoundsException.
                    return String.format(Locale.getDefault(), "%1$s %2$d %3$d", monthArray[i],
                            Integer.valueOf(array[1]), Integer.valueOf(array[2]));
                }
                i++;
            }
        }

        return validity;
    }

    /**
     * Runs after onCreateView. A non-null saved bundle reloads the fields; a null one, as on first
     * creation, is ignored by getData. setData then renders whatever the fields hold and starts
     * the update timer.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        getData(savedInstanceState);
        setData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // getArguments must be non-null, so the fragment has to be created through init. Arguments
        // are cleared after the first read. A recreated fragment then finds them empty with
        // mUpdateTime still 0 and takes the saved state instead, which holds any values set later
        // by updateData.
        if (arg.isEmpty() && mUpdateTime == 0) {
            getData(savedInstanceState);
        } else {
            getData(arg);
            arg.clear();
        }
    }

    private void getData(Bundle arg) {
        if (arg != null && !arg.isEmpty()) {
            // Double.MIN_VALUE is the smallest positive double, used here only as the
            // missing-balance marker that setData checks. An absent balance key therefore shows
            // the disabled panel.
            mBalance = arg.getDouble("balance", Double.MIN_VALUE);
            mUpdateTime = arg.getLong("updateTime");
            mOperator = arg.getString("operator");
            mNumber = arg.getString("number");
            mAccount = arg.getString("account");
            mCredits = arg.getInt("credits", 0);
            // Validity is only overwritten when present, so an earlier value survives a bundle
            // without one.
            if (arg.getString("validity") != null) {
                mValidity = arg.getString("validity");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_balance, container, false);
        // The spinner is hidden after 500 ms whatever the host does with refresh.
        final SwipeRefreshLayout srBalance = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshHistory);
        srBalance.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srBalance.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srBalance.setRefreshing(false);
                    }
                }, 500);
                if (mListener != null) {
                    mListener.refresh();
                }
            }
        });

        tvMainBalance = (TextView) view.findViewById(R.id.tvMainBalance);
        tvUpdateTime = (TextView) view.findViewById(R.id.tvUpdateTime);
        tvPhone = (TextView) view.findViewById(R.id.tvPhone);
        tvCredits = (TextView) view.findViewById(R.id.tvCreditsBalance);
        tvAccount = (TextView) view.findViewById(R.id.tvAccount);
        cvAccount = (CardView) view.findViewById(R.id.cvAccount);
        mLlBalanceValue = (LinearLayout) view.findViewById(R.id.llBalanceValue);
        mRlBalanceDisabled = (RelativeLayout) view.findViewById(R.id.rlBalanceDisabled);

        RelativeLayout rlPhone = (RelativeLayout) view.findViewById(R.id.rlPhoneNumber);
        rlPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText(mNumber);
            }
        });

        CardView cvInvites = (CardView) view.findViewById(R.id.cvInvites);
        cvInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    // The stored parameter is unboxed to boolean, so it must be a non-null
                    // Boolean. True opens SyncContactsActivity; false opens ContactsTabActivity.
                    boolean isSyncShowed = (boolean) DataProvider.getInstance(activity).getParam(DataProvider.Params.IS_SYNC_SHOWN);
                    if (isSyncShowed) {
                        intent.setClass(activity, SyncContactsActivity.class);
                    } else {
                        intent.setClass(activity, ContactsTabActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });

        CardView cvAcc = (CardView) view.findViewById(R.id.cvAccount);
        cvAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText(mAccount);
            }
        });

        LinearLayout llBalance = (LinearLayout) view.findViewById(R.id.llBalance);
        llBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.openHistory();
                }
            }
        });

        mCvValidity = (CardView) view.findViewById(R.id.cvValidity);
        mTvDate = (TextView) view.findViewById(R.id.tvDate);
        return view;
    }

    /**
     * Copies the value as plain text labelled with the app name, then toasts copy_number formatted
     * with it. Any exception, such as from a detached fragment, is caught and logged instead of
     * thrown.
     */
    private void copyText(String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getActivity().getResources().getString(R.string.app_name), value);
            clipboard.setPrimaryClip(clip);
            String toastMessage = String.format(getActivity().getString(R.string.copy_number), value);
            Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Utils.getInstance(getActivity()).d("copyText " + e.getMessage());
        }
    }

    private void setData() {
        if (getActivity() == null) return;
        // Needs the views from onCreateView. A missing balance hides the value and makes the
        // disabled panel open manual USSD.
        if (mBalance == Double.MIN_VALUE) {
            mLlBalanceValue.setVisibility(View.GONE);
            mRlBalanceDisabled.setVisibility(View.VISIBLE);
            mRlBalanceDisabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.openManualUSSD();
                    }
                }
            });
        } else {
            mLlBalanceValue.setVisibility(View.VISIBLE);
            mRlBalanceDisabled.setVisibility(View.GONE);
            // The default locale can use a comma as decimal separator, so 12.5 may format as
            // "12,50" and is turned into "12.50".
            String mainBalance = String.format("%1$.2f", mBalance);
            mainBalance = mainBalance.replace(",", ".");
            SpannableString balanceValue = new SpannableString(mainBalance);
            tvMainBalance.setText(balanceValue);
            // Cancelling an existing timer first keeps one timer per fragment, so repeated
            // updateData calls do not stack them.
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer.purge();
                updateTimer = null;
            }
            // A daemon timer whose task first runs at once, then every 60000 ms (one minute). The
            // task runs on the timer thread and hops to the UI thread because it touches a view.
            updateTimer = new Timer(true);
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.getInstance(getContext()).d("Update time: " + mUpdateTime);
                                PrettyTime prettyTime = new PrettyTime(new Locale(LocaleHelper.getLanguage(getActivity())));
                                // PrettyTime formats the update time relative to the current time.
                                String now = prettyTime.format(new Date(mUpdateTime));
                                tvUpdateTime.setText(now);
                            }
                        });
                    }
                }
            }, 0, 60000);
        }

        tvPhone.setText(String.format(getString(R.string.main_number), mNumber, mOperator));
        String currency = getString(R.string.credits_currency);
        String credits = String.format(getString(R.string.balance_integer), mCredits, currency);
        tvCredits.setText(credits);
        if (mAccount == null || mAccount.isEmpty()) {
            cvAccount.setVisibility(View.GONE);
        } else {
            tvAccount.setText(mAccount);
            cvAccount.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(mValidity)) {
            mCvValidity.setVisibility(View.GONE);
        } else {
            mCvValidity.setVisibility(View.VISIBLE);
            mTvDate.setText(mValidity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the relative-time updates that onStop stopped; on creation
        // onViewStateRestored has just started them.
        if (updateTimer == null) setData();
    }

    @Override
    public void onStop() {
        // Stops the relative-time updates while stopped. onStart restarts them.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        super.onStop();
    }

    /**
     * Called by the host with fresh values; all fields are overwritten except validity. Validity
     * changes only for a non-empty value, reformatted through updateValidity into the localised
     * month name. Validity from init or saved state is not reformatted. setData touches views, so
     * onCreateView must have run unless the fragment is detached.
     */
    public void updateData(BalanceCheck balanceCheck,
                           String operator, String number,
                           String account, int credits,
                           String validity) {
        mBalance = balanceCheck.getMainBalance().getValue();
        mUpdateTime = balanceCheck.getTime();
        mOperator = operator;
        mNumber = number;
        mAccount = account;
        mCredits = credits;
        if (validity != null && !validity.isEmpty()) mValidity = updateValidity(validity);
        setData();
    }
}
