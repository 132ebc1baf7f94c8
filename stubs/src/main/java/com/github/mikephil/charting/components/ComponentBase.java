// Stand-in for MPAndroidChart's ComponentBase (library not served): what every chart part has, on/off and text size.
package com.github.mikephil.charting.components;

/**
 * A part of the chart (axis, legend, description) that can be switched off and has a text size
 * in dp.
 */
public abstract class ComponentBase {

    private boolean mEnabled = true;
    private float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
