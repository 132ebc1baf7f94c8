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
 * counted up from the oldest report's week, so they run past the last week of a year and one
 * below the first; both are brought back into the year's 1..52/53 range, using the length of the
 * last finished year, the one a chart crossing New Year starts in.
 */
public class WeekValueFormatter implements IAxisValueFormatter {

    private Context mContext;
    private int mWeeksInYear;

    public WeekValueFormatter(Context context) {
        mContext = context;
        Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
        calendar.add(Calendar.YEAR, -1);
        mWeeksInYear = calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int week = Math.round(value);
        if (week > mWeeksInYear) {
            week -= mWeeksInYear;
        } else if (week < 1) {
            week += mWeeksInYear;
        }
        return mContext.getString(R.string.week_report, week);
    }
}
