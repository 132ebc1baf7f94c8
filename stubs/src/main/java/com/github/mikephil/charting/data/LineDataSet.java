// Stand-in for MPAndroidChart's LineDataSet (library not served): one line's points, label, colours and sizes.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * One line of the chart: its entries, its legend label and how it is drawn. Sizes are in dp.
 * Values, icons and fills are never drawn by this stand-in, so those switches change nothing.
 */
public class LineDataSet {

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.BLACK;
    private int mCircleColor = Color.BLACK;
    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;
    private boolean mDrawCircleHole = true;
    private Legend.LegendForm mForm = Legend.LegendForm.CIRCLE;
    private float mFormSize = 8f;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    /**
     * Only line-shaped legend forms use this width; the CIRCLE and NONE forms have none.
     */
    public void setFormLineWidth(float width) {
    }

    public void setForm(Legend.LegendForm form) {
        mForm = form;
    }

    public Legend.LegendForm getForm() {
        return mForm;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
