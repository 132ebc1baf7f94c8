// Stand-in for MPAndroidChart's YAxis (library not served): a vertical axis on the left or right, with headroom above the data.
package com.github.mikephil.charting.components;

/**
 * One of the chart's two y axes. Each data set is scaled against the axis it depends on.
 */
public class YAxis extends AxisBase {

    /**
     * The axis a data set is scaled against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mSide;
    private float mSpaceTop = 10f;

    public YAxis(AxisDependency side) {
        mSide = side;
    }

    public AxisDependency getAxisDependency() {
        return mSide;
    }

    /**
     * Headroom above the highest value, in percent of the axis range.
     */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }
}
