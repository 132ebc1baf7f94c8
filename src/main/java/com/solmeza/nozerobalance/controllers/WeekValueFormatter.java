package com.solmeza.nozerobalance.controllers;

import android.content.Context;

import com.solmeza.nozerobalance.R;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * X-axis labels of the report chart. The chart's x values are week numbers (Locale.GERMAN rule)
 * counted up from the oldest report's week, so they run on past the end of each year (and one
 * below the first week). A value is read as that many weeks on from week 1 of the latest year
 * for which the week lies no later than next week, and labelled with that week's number; the
 * newest weeks, where the chart opens, get their own numbers however many years it spans.
 */
public class WeekValueFormatter implements IAxisValueFormatter {

    private Context mContext;

    public WeekValueFormatter(Context context) {
        mContext = context;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Calendar latest = GregorianCalendar.getInstance(Locale.GERMAN);
        latest.add(Calendar.WEEK_OF_YEAR, 1);
        Calendar week = GregorianCalendar.getInstance(Locale.GERMAN);
        for (int year = latest.get(Calendar.YEAR); ; year--) {
            week.clear();
            week.set(Calendar.YEAR, year);
            week.set(Calendar.WEEK_OF_YEAR, 1);
            week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
            week.add(Calendar.DAY_OF_MONTH, 7 * (Math.round(value) - 1));
            if (!week.after(latest)) {
                break;
            }
        }
        return mContext.getString(R.string.week_report, week.get(Calendar.WEEK_OF_YEAR));
    }
}
