// Stand-in for MPAndroidChart's AxisBase (library not served): the settings both axes share and their labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Label count, step, fixed minimum, grid lines and value formatter of one chart axis. The chart
 * asks it where to put labels and what they read.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean mDrawGridLines = true;
    private float mGranularity = 0f;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private Float mAxisMinimum;
    private IAxisValueFormatter mValueFormatter;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * The smallest step between two labels.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /**
     * With force, exactly count labels are spread evenly from the bottom to the top of the axis.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    /**
     * The fixed minimum, or null when the axis starts at its lowest value.
     */
    public Float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The values between min and max that get a label.
     */
    public List<Float> getLabelValues(float min, float max) {
        List<Float> values = new ArrayList<>();
        if (mLabelCount < 1) return values;
        if (mForceLabels) {
            float step = mLabelCount > 1 ? (max - min) / (mLabelCount - 1) : 0f;
            for (int i = 0; i < mLabelCount; i++) {
                values.add(min + step * i);
            }
            return values;
        }
        float range = max - min;
        float step = mLabelCount > 1 ? range / (mLabelCount - 1) : range;
        if (step < mGranularity) step = mGranularity;
        if (mGranularity > 0) step = (float) Math.ceil(step / mGranularity) * mGranularity;
        if (step <= 0) {
            values.add(min);
            return values;
        }
        for (double v = Math.ceil(min / step) * step; v <= max + step / 1000; v += step) {
            values.add((float) v);
        }
        return values;
    }

    /**
     * The label text for value: the formatter's when one is set, else the number itself.
     */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }
}
