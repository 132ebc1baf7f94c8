// Stand-in for MPAndroidChart's XAxis (library not served): the horizontal axis, drawn below the chart.
package com.github.mikephil.charting.components;

/**
 * The chart's x axis. Its labels are drawn below the plot.
 */
public class XAxis extends AxisBase {

    /**
     * Where the labels go; below the plot is the only place this stand-in draws them.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}
