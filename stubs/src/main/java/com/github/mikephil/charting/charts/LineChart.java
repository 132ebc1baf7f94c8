// Stand-in for MPAndroidChart's LineChart (library not served): draws the LineData it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart view. Each data set is drawn as a polyline in its colour, scaled to the view
 * against its y axis, with x labels below the plot, a y axis on each side and the legend under
 * it. At most the visible x range is shown at once; a horizontal drag moves it. Pinch scaling is
 * not done.
 */
public class LineChart extends View {

    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData mData;
    private boolean mDrawGridBackground = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mAutoScaleMinMax = false;
    /** Space around the plot, in dp. */
    private float mMinOffset = 15f;
    private float mVisibleXRangeMax = Float.MAX_VALUE;
    /** Left edge of the visible x range, in x values. */
    private float mViewLeftX;
    /** Width of the plot in pixels at the last draw, to turn a drag into x values. */
    private float mContentWidth;
    private float mLastTouchX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * This stand-in does no pinch scaling, so the switch changes nothing.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * This stand-in does no pinch scaling, so the switch changes nothing.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * When on, each y axis spans only the entries inside the visible x range.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMax = enabled;
    }

    public void setMinOffset(float offset) {
        mMinOffset = offset;
    }

    /**
     * Shows the data from its lowest x value on.
     */
    public void setData(LineData data) {
        mData = data;
        mViewLeftX = data.getXMin();
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMax = range;
        invalidate();
    }

    /**
     * Puts the left edge of the visible range at x, as far as the data reaches.
     */
    public void moveViewToX(float x) {
        mViewLeftX = x;
        invalidate();
    }

    public float getXChartMax() {
        return mData == null ? 0f : mData.getXMax();
    }

    private float visibleRange() {
        return Math.min(mData.getXMax() - mData.getXMin(), mVisibleXRangeMax);
    }

    private float visibleLeft() {
        return Math.max(mData.getXMin(), Math.min(mViewLeftX, mData.getXMax() - visibleRange()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !mDragEnabled || mData == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mContentWidth > 0) {
            // Dragging right shows earlier x values.
            mViewLeftX = visibleLeft() - (event.getX() - mLastTouchX) / mContentWidth * visibleRange();
            invalidate();
        }
        mLastTouchX = event.getX();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float offset = mMinOffset * density;
        float left = visibleLeft();
        float range = visibleRange();

        // Legend rows, laid out from the left; each entry is {x, row} with its data set.
        List<LineDataSet> legendSets = new ArrayList<>();
        List<float[]> legendPlaces = new ArrayList<>();
        mPaint.setTextSize(mLegend.getTextSize() * density);
        float legendLineHeight = mPaint.getFontSpacing();
        float legendHeight = 0f;
        if (mLegend.isEnabled()) {
            float maxWidth = (getWidth() - 2 * offset) * mLegend.getMaxSizePercent();
            float x = 0f;
            int row = 0;
            for (LineDataSet set : mData.getDataSets()) {
                if (set.getForm() == Legend.LegendForm.NONE) continue;
                float width = (set.getFormSize() + 4f) * density + mPaint.measureText(set.getLabel());
                if (mLegend.isWordWrapEnabled() && x > 0 && x + width > maxWidth) {
                    row++;
                    x = 0f;
                }
                legendSets.add(set);
                legendPlaces.add(new float[]{x, row});
                x += width + mLegend.getXEntrySpace() * density;
            }
            if (!legendSets.isEmpty()) legendHeight = (row + 1) * legendLineHeight;
        }

        float[] leftRange = yRange(mAxisLeft, left, left + range);
        float[] rightRange = yRange(mAxisRight, left, left + range);
        List<Float> leftLabels = mAxisLeft.getLabelValues(leftRange[0], leftRange[1]);
        List<Float> rightLabels = mAxisRight.getLabelValues(rightRange[0], rightRange[1]);

        // The plot leaves room for the axis labels and, outside it, the legend.
        float contentLeft = offset + labelWidth(mAxisLeft, leftLabels, density);
        float contentRight = getWidth() - offset - labelWidth(mAxisRight, rightLabels, density);
        float contentTop = offset;
        mPaint.setTextSize(mXAxis.getTextSize() * density);
        float xLabelHeight = mXAxis.isEnabled() ? mPaint.getFontSpacing() + 2 * density : 0f;
        float contentBottom = getHeight() - offset - xLabelHeight
                - (mLegend.isDrawInsideEnabled() ? 0f : legendHeight);
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            return;
        }
        mContentWidth = contentRight - contentLeft;

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, mPaint);
        }

        // X axis: grid lines and labels below the plot.
        mPaint.setTextSize(mXAxis.getTextSize() * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : mXAxis.getLabelValues(left, left + range)) {
            float px = toPixelX(v, left, range, contentLeft, contentRight);
            if (mXAxis.isDrawGridLinesEnabled()) {
                drawLine(canvas, px, contentTop, px, contentBottom, Color.LTGRAY, 1f);
            }
            if (mXAxis.isEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.BLACK);
                canvas.drawText(mXAxis.getFormattedLabel(v), px, contentBottom + 2 * density - mPaint.ascent(), mPaint);
            }
        }
        drawLine(canvas, contentLeft, contentBottom, contentRight, contentBottom, Color.GRAY, density);

        // Y axes: grid lines and labels beside the plot.
        drawYAxis(canvas, mAxisLeft, leftLabels, leftRange, contentLeft, contentRight, contentTop, contentBottom, density);
        drawYAxis(canvas, mAxisRight, rightLabels, rightRange, contentLeft, contentRight, contentTop, contentBottom, density);

        // The lines, clipped to the plot.
        canvas.save();
        canvas.clipRect(contentLeft, contentTop, contentRight, contentBottom);
        for (LineDataSet set : mData.getDataSets()) {
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            Path path = new Path();
            List<float[]> points = new ArrayList<>();
            for (Entry e : set.getEntries()) {
                float px = toPixelX(e.getX(), left, range, contentLeft, contentRight);
                float py = contentBottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * (contentBottom - contentTop);
                if (points.isEmpty()) path.moveTo(px, py);
                else path.lineTo(px, py);
                points.add(new float[]{px, py});
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, mPaint);
            if (set.getCircleRadius() > 0) {
                mPaint.setStyle(Paint.Style.FILL);
                for (float[] p : points) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(p[0], p[1], set.getCircleRadius() * density, mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(Color.WHITE);
                        canvas.drawCircle(p[0], p[1], set.getCircleRadius() * density / 2, mPaint);
                    }
                }
            }
        }
        canvas.restore();

        // Legend: a circle in the set's colour, then its label.
        mPaint.setTextSize(mLegend.getTextSize() * density);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        float legendTop = mLegend.isDrawInsideEnabled() ? contentBottom - legendHeight : getHeight() - offset - legendHeight;
        for (int i = 0; i < legendSets.size(); i++) {
            LineDataSet set = legendSets.get(i);
            float x = offset + legendPlaces.get(i)[0];
            float centerY = legendTop + legendPlaces.get(i)[1] * legendLineHeight + legendLineHeight / 2;
            float formSize = set.getFormSize() * density;
            mPaint.setColor(set.getColor());
            canvas.drawCircle(x + formSize / 2, centerY, formSize / 2, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x + formSize + 4 * density,
                    centerY - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    /**
     * The {min, max} an axis spans: its data sets' values (only the visible ones with auto scale),
     * from its fixed minimum if it has one, with its headroom on top.
     */
    private float[] yRange(YAxis axis, float fromX, float toX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getAxisDependency() != axis.getAxisDependency()) continue;
            for (Entry e : set.getEntries()) {
                if (mAutoScaleMinMax && (e.getX() < fromX || e.getX() > toX)) continue;
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        if (axis.getAxisMinimum() != null) min = axis.getAxisMinimum();
        if (max <= min) max = min + 1f;
        max += (max - min) * axis.getSpaceTop() / 100f;
        return new float[]{min, max};
    }

    private float labelWidth(AxisBase axis, List<Float> values, float density) {
        if (!axis.isEnabled()) return 0f;
        mPaint.setTextSize(axis.getTextSize() * density);
        float width = 0f;
        for (float v : values) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(v)));
        }
        return width + 4 * density;
    }

    private float toPixelX(float x, float left, float range, float contentLeft, float contentRight) {
        if (range <= 0) return (contentLeft + contentRight) / 2;
        return contentLeft + (x - left) / range * (contentRight - contentLeft);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, List<Float> values, float[] range, float contentLeft,
                           float contentRight, float contentTop, float contentBottom, float density) {
        boolean isLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float axisX = isLeft ? contentLeft : contentRight;
        mPaint.setTextSize(axis.getTextSize() * density);
        mPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v : values) {
            float py = contentBottom - (v - range[0]) / (range[1] - range[0]) * (contentBottom - contentTop);
            if (axis.isDrawGridLinesEnabled()) {
                drawLine(canvas, contentLeft, py, contentRight, py, Color.LTGRAY, 1f);
            }
            if (axis.isEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.BLACK);
                canvas.drawText(axis.getFormattedLabel(v), axisX + (isLeft ? -2 : 2) * density,
                        py - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            }
        }
        if (axis.isEnabled()) {
            drawLine(canvas, axisX, contentTop, axisX, contentBottom, Color.GRAY, density);
        }
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }
}
