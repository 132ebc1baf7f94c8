package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the weekly report list: week number, first and last day of the week, and the week's
 * spending ("--" for a week without data). The item id is the list index, which
 * ReportListActivity relies on because the chart header shifts the positions.
 */
public class ReportsAdapter extends BaseAdapter {

    private Context mContext;
    private List<Report> mReports;
    private Utils mUtils;

    public ReportsAdapter(Context context, List<Report> reports) {
        mContext = context;
        mReports = reports;
        mUtils = Utils.getInstance(context);
    }

    @Override
    public int getCount() {
        return mReports.size();
    }

    @Override
    public Report getItem(int i) {
        return mReports.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.report_item, parent, false);
        }

        TextView tvWeek = convertView.findViewById(R.id.tvReportWeek);
        TextView tvDates = convertView.findViewById(R.id.tvReportDates);
        TextView tvSpend = convertView.findViewById(R.id.tvReportSpend);

        Report report = getItem(position);

        // Same week rule as ReportActivity's title, so a row and its report show the same number.
        Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
        calendar.setTimeInMillis(report.getStartTime());
        tvWeek.setText(mContext.getString(R.string.week_report, calendar.get(Calendar.WEEK_OF_YEAR)));
        tvDates.setText(getDate(report.getStartTime()) + " - " + getDate(report.getFinishTime()));

        if (report.isEmpty()) {
            tvSpend.setText("--");
        } else {
            tvSpend.setText(mContext.getString(R.string.report_spend_title) + " "
                    + mContext.getString(R.string.balance, report.getSpend(), report.getCurrency()));
        }

        return convertView;
    }

    /**
     * Same date text as ReportActivity: getDateIntl starts "yyyy-MM-dd".
     */
    private String getDate(long timestamp) {
        String dateIntl = mUtils.getDateIntl(timestamp);
        String month = mUtils.getMonthFromNumber(dateIntl.substring(5, 7));
        Integer day = Integer.valueOf(dateIntl.substring(8, 10));
        Integer year = Integer.valueOf(dateIntl.substring(0, 4));
        return String.format(mContext.getString(R.string.date_day), month, day, year);
    }
}
