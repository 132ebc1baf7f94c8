// Stand-in for MPAndroidChart's IAxisValueFormatter (library not served): turns an axis value into its label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Gives the label text an axis draws for one of its values.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
