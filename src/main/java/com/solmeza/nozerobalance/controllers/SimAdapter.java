package com.solmeza.nozerobalance.controllers;

import android.telephony.SubscriptionInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmeza.nozerobalance.R;

import java.util.List;

/**
 * Rows of the SIM choice dialog: each active SIM's display name and number. PreloaderActivity
 * reads the chosen SubscriptionInfo's slot index back through getItem.
 */
public class SimAdapter extends BaseAdapter {

    private List<SubscriptionInfo> mSimList;

    public SimAdapter(List<SubscriptionInfo> simList) {
        mSimList = simList;
    }

    @Override
    public int getCount() {
        return mSimList.size();
    }

    @Override
    public SubscriptionInfo getItem(int i) {
        return mSimList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sim_item, parent, false);
        }

        SubscriptionInfo info = getItem(position);

        TextView tvName = convertView.findViewById(R.id.tvSimName);
        TextView tvNumber = convertView.findViewById(R.id.tvSimNumber);

        tvName.setText(info.getDisplayName());
        // The number is often not stored on the SIM; the row then shows the name only.
        tvNumber.setText(info.getNumber());

        return convertView;
    }
}
