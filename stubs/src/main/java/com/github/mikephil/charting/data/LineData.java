// Stand-in for MPAndroidChart's LineData (library not served): the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one chart, in the order they are drawn.
 */
public class LineData {

    private final List<LineDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(LineDataSet set) {
        mDataSets.add(set);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * The smallest x of all entries, 0 when there are none.
     */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : mDataSets) {
            for (Entry e : set.getEntries()) min = Math.min(min, e.getX());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /**
     * The largest x of all entries, 0 when there are none.
     */
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : mDataSets) {
            for (Entry e : set.getEntries()) max = Math.max(max, e.getX());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
