/*
 * Fills the balance history list, with one row per BalanceCheck showing its time and main balance.
 * Rows are styled by their place in the list, so the first, last and middle rows get different
 * card backgrounds. A date header with a divider appears at the first row and wherever the day
 * differs from the row above. The low-balance threshold and currency are read from DataProvider
 * once, when the adapter is built.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<BalanceCheck> {
    private final List<BalanceCheck> mBalances;
    private final Utils mUtils;
    private int mLowBalance;
    private String mCurrency = "";

    public HistoryAdapter(Context context, List<BalanceCheck> balanceList) {
        super(context, R.layout.history_row, balanceList);
        mBalances = balanceList;
        mUtils = Utils.getInstance(context);

        DataProvider provider = DataProvider.getInstance(context);
        // The threshold is read only here, so a later change to the setting is not seen by an
        // existing adapter.
        mLowBalance = (int) (provider.getParam(DataProvider.Params.LOW_BALANCE));
        mCurrency = (String) provider.getParam(DataProvider.Params.CURRENCY);
    }

    @NonNull
    @Override
    public View getView(int position, View inputConvertView, @NonNull ViewGroup parent) {
        View rowView = inputConvertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.history_row, parent, false);
        }

        RelativeLayout rowLayout = (RelativeLayout) rowView.findViewById(R.id.relativeLayoutHistoryRow);
        // Backgrounds by position: a single row uses card4, the first of several uses card, the
        // last uses card3 and all others use card2; with three rows that gives card, card2, card3.
        if (position == 0) {
            if (position == getCount() - 1) {
                rowLayout.setBackgroundResource(R.drawable.history_card4);
            } else {
                rowLayout.setBackgroundResource(R.drawable.history_card);
            }

        } else {
            if (position == getCount() - 1) {
                rowLayout.setBackgroundResource(R.drawable.history_card3);
            } else {
                rowLayout.setBackgroundResource(R.drawable.history_card2);
            }
        }

        ImageView divider = (ImageView) rowView.findViewById(R.id.ivDivider);

        TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
        TextView tvTime = (TextView) rowView.findViewById(R.id.tvTime);
        TextView tvMainBalance = (TextView) rowView.findViewById(R.id.tvMainBalance);

        final BalanceCheck check = mBalances.get(position);

        String dateString = mUtils.getDateIntl(check.getTime());
        String timeString = mUtils.getDate(check.getTime());
        // Keeps characters 11 to 15 of getDate's result, so that string must be at least 16
        // characters long.
        timeString = timeString.substring(11, 16);

        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getDimension(R.dimen.history_text_size));
        if (position == 0) {
            tvDate.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            // Reads the month from characters 5–6, the day from 8–9 and the year from 0–3 of
            // getDateIntl's result; the day and year go through Integer.valueOf, so leading zeros
            // are dropped.
            String month = dateString.substring(0, 11).substring(5, 7);
            String monthString = mUtils.getMonthFromNumber(month);
            Integer day = Integer.valueOf(dateString.substring(8, 10));
            Integer year = Integer.valueOf(dateString.substring(0, 4));
            tvDate.setText(String.format(getContext().getString(R.string.date_day), monthString, day, year));
        } else {
            BalanceCheck balanceCheck = mBalances.get(position - 1);
            String previousDate = mUtils.getDateIntl(balanceCheck.getTime());
            // Show the date header only when the day changes
            if (previousDate.substring(0, 11).equals(dateString.substring(0, 11))) {
                tvDate.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                String month = dateString.substring(0, 11).substring(5, 7);
                String monthString = mUtils.getMonthFromNumber(month);
                Integer day = Integer.valueOf(dateString.substring(8, 10));
                Integer year = Integer.valueOf(dateString.substring(0, 4));
                tvDate.setText(String.format(getContext().getString(R.string.date_day), monthString, day, year));
            }

        }

        tvTime.setText(timeString);
        tvMainBalance.setText(String.format(getContext().getString(R.string.history_balance),
                check.getMainBalance().getValue()));
        // The comparison is strict, so a balance equal to the threshold is drawn in the normal
        // colours.
        if (check.getMainBalance().getValue() < mLowBalance) {
            tvMainBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.history_low_balance));
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.history_low_balance));
        } else {
            tvMainBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colored_dark_text));
        }

        return rowView;
    }
}
