// Stand-in for MPAndroidChart's Legend (library not served): a row of coloured marks with the data set labels under the chart.
package com.github.mikephil.charting.components;

/**
 * The legend under the chart: one coloured form and label per data set, laid out left to right
 * and wrapped onto more rows when word wrap is on.
 */
public class Legend extends ComponentBase {

    /**
     * The mark drawn before a data set's label; NONE leaves the data set out of the legend.
     */
    public enum LegendForm {
        NONE, CIRCLE
    }

    /**
     * The legend always sits at the bottom in this stand-in.
     */
    public enum LegendVerticalAlignment {
        BOTTOM
    }

    /**
     * The legend always starts at the left in this stand-in.
     */
    public enum LegendHorizontalAlignment {
        LEFT
    }

    /**
     * The legend entries always run in rows in this stand-in.
     */
    public enum LegendOrientation {
        HORIZONTAL
    }

    private boolean mWordWrap = false;
    private float mMaxSizePercent = 0.95f;
    private boolean mDrawInside = false;
    private float mXEntrySpace = 6f;

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrap;
    }

    /**
     * The share of the chart's width the legend may take before it wraps.
     */
    public void setMaxSizePercent(float percent) {
        mMaxSizePercent = percent;
    }

    public float getMaxSizePercent() {
        return mMaxSizePercent;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    /**
     * Inside, the legend is drawn over the plot; outside, the plot leaves room for it.
     */
    public void setDrawInside(boolean inside) {
        mDrawInside = inside;
    }

    public boolean isDrawInsideEnabled() {
        return mDrawInside;
    }

    /**
     * Space between two entries, in dp.
     */
    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }
}
